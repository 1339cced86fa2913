/*
 * Last-used time and foreground time for one app, defaulting to 0.
 */
package org.velvador.launcher.service

data class AppUsageMetric(
    val lastTimeUsed: Long = 0L,
    val totalTimeInForeground: Long = 0L
)
