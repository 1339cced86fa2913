/*
 * Holds one snapshot of device status values and turns them into short display strings through
 * computed getters. Each formatted property is recomputed from the constructor fields on every
 * read, so a copy with new values gives new text, and the download and upload getters share the
 * companion formatter.
 */
package org.velvador.launcher.service

import java.util.Locale

data class SystemStats(
    val batteryPercent: Int = 100,
    val isCharging: Boolean = false,
    val isRapidCharging: Boolean = false,
    val batteryTempCelsius: Float = 28.0f,
    val isThermalThrottled: Boolean = false,
    val currentMicroAmps: Int = 0,
    val ramUsedBytes: Long = 0L,
    val ramTotalBytes: Long = 0L,
    val uptimeMillis: Long = 0L,
    val isVpn: Boolean = false,
    val networkType: NetworkType = NetworkType.WIFI,
    val downloadSpeedBps: Long = 0L,
    val uploadSpeedBps: Long = 0L,
    val isBluetoothEnabled: Boolean = false,
    val hasBluetoothHeadphones: Boolean = false,
    val bluetoothDeviceName: String = ""
) {
    val batteryFormatted: String get() = "$batteryPercent%${if (isCharging) "⚡" else ""}"
    val ramFormatted: String get() {
        // A total of zero or less gives N/A, so no ratio is ever printed from an empty reading.
        if (ramTotalBytes <= 0L) return "N/A"
        // Uses decimal gigabytes, so 3_500_000_000 used of 8_000_000_000 total prints 3.5/8G.
        val usedGb = ramUsedBytes.toDouble() / 1_000_000_000.0
        val totalGb = ramTotalBytes.toDouble() / 1_000_000_000.0
        return String.format(Locale.US, "%.1f/%.0fG", usedGb, totalGb)
    }
    val uptimeFormatted: String get() {
        // Integer division drops leftover seconds and hours are not capped at 24, so 3_723_000 ms
        // gives 3723 s, 1 h and 2 m, printed as 1h 2m.
        val totalSeconds = uptimeMillis / 1000
        val hours = totalSeconds / 3600
        val mins = (totalSeconds % 3600) / 60
        return "${hours}h ${mins}m"
    }
    
    val downloadSpeedFormatted: String get() = formatSpeed(downloadSpeedBps)
    val uploadSpeedFormatted: String get() = formatSpeed(uploadSpeedBps)
    val networkStatusLabel: String get() {
        return when {
            // A VPN label takes precedence over whatever the network type is.
            isVpn -> "VPN"
            networkType == NetworkType.WIFI -> "WiFi"
            networkType == NetworkType.CELLULAR -> "Cell"
            networkType == NetworkType.ETHERNET -> "Eth"
            else -> "Offline"
        }
    }
    val speedFormatted: String get() = "↓${downloadSpeedFormatted} ↑${uploadSpeedFormatted}"

    companion object {
        fun formatSpeed(bytesPerSec: Long): String {
            return when {
                // Binary units with truncation below a megabyte, so 1536 B/s prints 1K and
                // 1_572_864 prints 1.5M, while zero or negative prints 0K.
                bytesPerSec <= 0L -> "0K"
                bytesPerSec < 1024L -> "${bytesPerSec}B"
                bytesPerSec < 1024L * 1024L -> "${bytesPerSec / 1024L}K"
                else -> String.format(Locale.US, "%.1fM", bytesPerSec / (1024.0 * 1024.0))
            }
        }
    }
}
