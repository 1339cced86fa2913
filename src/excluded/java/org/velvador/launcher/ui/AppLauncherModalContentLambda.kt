/*
 * Wraps the launcher modal's content call as a value of the composable lambda shape (Composer,
 * Int) -> Unit. The constructor captures the app list, query, selection, key sets, callbacks,
 * event flow and grid sizing once. Each invoke passes them unchanged and in the same order to
 * appLauncherModalContent. No other state is kept, so every invocation renders from the same
 * captured values.
 */
package org.velvador.launcher.ui

internal class AppLauncherModalContentLambda(
    private val filteredApps: kotlin.collections.List<org.velvador.launcher.model.AppInfo>,
    private val activeQuery: kotlin.String,
    private val pinnedKeys: kotlin.collections.Set<kotlin.String>,
    private val selectedIndex: kotlin.Int,
    private val hiddenKeys: kotlin.collections.Set<kotlin.String>,
    private val recentUsageKeys: kotlin.collections.Set<kotlin.String>,
    private val onAppClick: (org.velvador.launcher.model.AppInfo) -> kotlin.Unit,
    private val onPinToggle: (org.velvador.launcher.model.AppInfo) -> kotlin.Unit,
    private val onHide: (org.velvador.launcher.model.AppInfo) -> kotlin.Unit,
    private val onUninstall: (org.velvador.launcher.model.AppInfo) -> kotlin.Unit,
    private val onAppLongPress: (org.velvador.launcher.model.AppInfo) -> kotlin.Unit,
    private val onQueryChange: (kotlin.String) -> kotlin.Unit,
    private val onDismiss: () -> kotlin.Unit,
    private val events: kotlinx.coroutines.flow.SharedFlow<kotlin.Int>,
    private val columns: kotlin.Int,
    private val rows: kotlin.Int,
    private val recentPages: kotlin.Int,
) : (androidx.compose.runtime.Composer, kotlin.Int) -> kotlin.Unit {
    /**
     * The composer and changed bitmask are not stored; each call takes fresh ones from its caller
     * and forwards them last.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: kotlin.Int) {
        org.velvador.launcher.ui.appLauncherModalContent(
            filteredApps,
            activeQuery,
            pinnedKeys,
            selectedIndex,
            hiddenKeys,
            recentUsageKeys,
            onAppClick,
            onPinToggle,
            onHide,
            onUninstall,
            onAppLongPress,
            onQueryChange,
            onDismiss,
            events,
            columns,
            rows,
            recentPages,
            composer,
            changed
        )
    }
}
