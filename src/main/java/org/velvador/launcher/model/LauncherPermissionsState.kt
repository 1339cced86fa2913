/*
 * Tracks six launcher permissions and roles and derives a granted count and an all-granted flag
 * from them.
 */
package org.velvador.launcher.model

data class LauncherPermissionsState(
    val hasContactsPermission: Boolean = false,
    val hasRecordAudioPermission: Boolean = false,
    val hasUsageStatsPermission: Boolean = false,
    val isDefaultHome: Boolean = false,
    val hasSendSmsPermission: Boolean = false,
    val hasCalendarPermission: Boolean = false
) {
    /**
     * Must equal the number of flags listed in grantedCount, or allGranted can never be true or
     * becomes true too early.
     */
    val totalCount: Int = 6

    val grantedCount: Int
        get() = listOf(
            hasContactsPermission,
            hasRecordAudioPermission,
            hasUsageStatsPermission,
            isDefaultHome,
            hasSendSmsPermission,
            hasCalendarPermission
        ).count { it }

    val allGranted: Boolean
        get() = grantedCount == totalCount
}
