/*
 * Checks and requests the usage-access app-op, then reads the last 30 days of usage stats merged
 * per package. queryRecentUsage checks the permission itself. It returns an empty map when the
 * permission is missing, the service is unavailable or the query throws. In that case a caller can
 * use openUsageAccessSettings to send the user to the system screen and query again afterwards.
 */
package org.velvador.launcher.service

import android.app.AppOpsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings

class UsageStatsService(private val context: Context) {

    fun hasUsagePermission(): Boolean {
        // A missing AppOpsManager is treated as no permission.
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName
        )
        // Only MODE_ALLOWED counts, so MODE_DEFAULT and every other mode return false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun openUsageAccessSettings() {
        try {
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                // Required to start an activity when this context is not itself an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * Returns the usage of the last 30 days, merged per package.
     */
    fun queryRecentUsage(): Map<String, AppUsageMetric> {
        if (!hasUsagePermission()) return emptyMap()
        val manager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return emptyMap()

        val endTime = System.currentTimeMillis()
        // Query back 30 days
        val startTime = endTime - 2_592_000_000L

        val stats = try {
            manager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, startTime, endTime)
        } catch (e: Exception) {
            emptyList<UsageStats>()
        }

        // Merge stats by package name
        val mergedMetrics = mutableMapOf<String, AppUsageMetric>()
        // INTERVAL_BEST can return several buckets for one package. Foreground times are summed
        // and the latest last-used time is kept, so buckets of 10 and 20 minutes give 30.
        for (stat in stats) {
            val pkg = stat.packageName
            val existing = mergedMetrics[pkg]
            
            val lastUsed = maxOf(stat.lastTimeUsed, existing?.lastTimeUsed ?: 0L)
            val totalForeground = (existing?.totalTimeInForeground ?: 0L) + stat.totalTimeInForeground
            
            mergedMetrics[pkg] = AppUsageMetric(
                lastTimeUsed = lastUsed,
                totalTimeInForeground = totalForeground
            )
        }

        return mergedMetrics
    }
}
