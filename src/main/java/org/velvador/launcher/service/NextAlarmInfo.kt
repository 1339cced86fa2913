/*
 * Carries an alarm label and trigger time, defaulting to empty and zero.
 */
package org.velvador.launcher.service

data class NextAlarmInfo(
    val label: String = "",
    val triggerTimeMillis: Long = 0L
)
