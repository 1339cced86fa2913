/*
 * Builds one snapshot of device state per call to getLiveStats, covering battery and charging,
 * heat, memory, uptime, VPN and network type, traffic rate, Bluetooth and audio output. Each
 * system service lookup falls back to a default value when the service is absent or throws, so a
 * call still returns a SystemStats. The three sample fields carry traffic counters from one call
 * to the next, so the reported rate covers the interval since the previous call on the same
 * instance, or since construction for the first call.
 */
package org.velvador.launcher.service

import android.app.ActivityManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import kotlin.math.abs

class SystemMonitorService(private val context: Context) {

    /**
     * Seeded at construction so the first call already has a baseline, and overwritten by every
     * call; TrafficStats reports UNSUPPORTED (-1) when counters are unavailable, which the rate
     * check below rejects.
     */
    private var lastRxBytes: Long = TrafficStats.getTotalRxBytes()
    private var lastTxBytes: Long = TrafficStats.getTotalTxBytes()
    private var lastSampleTimeMs: Long = SystemClock.elapsedRealtime()

    fun getLiveStats(): SystemStats {
        // Battery and temperature via sticky broadcast
        val batteryStatus: Intent? = try {
            // Passing a null receiver only returns the current sticky battery intent; an exception
            // yields null, and every extra below then takes its default.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } catch (_: Exception) {
            null
        }

        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                         status == BatteryManager.BATTERY_STATUS_FULL
        // Example: level 45 on scale 50 gives 90; a missing level reports 100.
        val batteryPercent = if (level >= 0 && scale > 0) (level * 100) / scale else 100
        val tempTenths = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        // The extra is in tenths of a degree, so 365 becomes 36.5; a missing or zero reading is
        // shown as 28.
        val temperature = if (tempTenths > 0) tempTenths / 10f else 28f
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val batteryCurrentMicroAmps = try {
            batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: 0
        } catch (_: Exception) {
            0
        }
        val absCurrent = abs(batteryCurrentMicroAmps)
        // Because && binds tighter than ||, this means AC at 1.2 A or more, or any source at 1.5 A
        // or more; abs ignores the sign of the current. Example: USB at 1.3 A is not fast, AC at
        // 1.3 A is.
        val fastCharging = isCharging &&
            (plugged == BatteryManager.BATTERY_PLUGGED_AC && absCurrent >= 1_200_000 ||
                absCurrent >= 1_500_000)
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // currentThermalStatus exists from API 29, so older devices or a failing call count as no
        // throttling.
        val thermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && powerManager != null) {
            try {
                powerManager.currentThermalStatus
            } catch (_: Exception) {
                PowerManager.THERMAL_STATUS_NONE
            }
        } else {
            PowerManager.THERMAL_STATUS_NONE
        }
        val thermalHot = temperature >= 42f || thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE

        // Memory
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        // Without an ActivityManager the MemoryInfo stays at zero, so both total and used RAM
        // report 0.
        activityManager?.getMemoryInfo(memInfo)
        val ramTotal = memInfo.totalMem
        // Used memory is total minus available
        val ramUsed = (ramTotal - memInfo.availMem).coerceAtLeast(0L)
        val uptime = SystemClock.elapsedRealtime()

        // A VPN may sit on a network other than the active one, so all networks
        // are checked for the VPN transport as well.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = connectivityManager?.activeNetwork
        val activeCaps = activeNetwork?.let { connectivityManager?.getNetworkCapabilities(it) }
        val activeVpnAvailable = activeCaps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        // A null manager or a thrown exception both end as false through getOrDefault and the ==
        // true check.
        val anyVpnAvailable = runCatching {
            connectivityManager?.allNetworks?.any { network ->
                connectivityManager.getNetworkCapabilities(network)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }.getOrDefault(false) == true
        val hasVpn = activeVpnAvailable || anyVpnAvailable
        val networkType = when {
            activeCaps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> NetworkType.WIFI
            activeCaps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> NetworkType.CELLULAR
            activeCaps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> NetworkType.ETHERNET
            // An active network with none of the listed transports is still reported as WIFI.
            activeNetwork != null -> NetworkType.WIFI
            else -> NetworkType.OFFLINE
        }

        // Network speed — delta sampling between calls
        val nowRx = TrafficStats.getTotalRxBytes()
        val nowTx = TrafficStats.getTotalTxBytes()
        val nowMs = SystemClock.elapsedRealtime()
        // Example: 3,000,000 received bytes over 2,000 ms give 2.0 s and 1,500,000 bytes per
        // second.
        val elapsed = ((nowMs - lastSampleTimeMs) / 1000.0)
        val rxBps: Long
        val txBps: Long
        // A rate is computed only when at least half a second passed, the stored counter is valid
        // and the receive counter did not go backwards; otherwise both rates are 0. A backwards
        // transmit counter is clamped to 0 instead.
        if (elapsed >= 0.5 && lastRxBytes >= 0 && nowRx >= lastRxBytes) {
            val rxDiff = nowRx - lastRxBytes
            val txDiff = nowTx - lastTxBytes
            rxBps = (rxDiff / elapsed).toLong().coerceAtLeast(0)
            txBps = (txDiff / elapsed).toLong().coerceAtLeast(0)
        } else {
            rxBps = 0
            txBps = 0
        }
        // Only valid counters are stored, but the sample time always advances, so a call under
        // half a second apart still starts a new interval.
        if (nowRx >= 0) lastRxBytes = nowRx
        if (nowTx >= 0) lastTxBytes = nowTx
        lastSampleTimeMs = nowMs

        val bluetoothEnabled = try {
            val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            btManager?.adapter?.isEnabled == true
        } catch (_: Exception) {
            false
        }

        var audioConnected = false
        var audioDeviceName = ""
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null) {
                // Takes the first output device of a Bluetooth or hearing aid type; BLE types are
                // matched only from API 31, and hearing aids alone from API 28 to 30.
                val headphone = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .firstOrNull { device ->
                        device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                device.type == AudioDeviceInfo.TYPE_HEARING_AID ||
                                    device.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                                    device.type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
                                    device.type == AudioDeviceInfo.TYPE_BLE_BROADCAST
                            } else {
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                                    device.type == AudioDeviceInfo.TYPE_HEARING_AID
                            }
                    }
                if (headphone != null) {
                    audioConnected = true
                    // A missing, failing or blank product name ends as an empty string.
                    audioDeviceName = runCatching {
                        headphone.productName?.toString()?.trim().orEmpty()
                    }.getOrDefault("").ifBlank { "" }
                } else {
                    // Fall back to the coarse Bluetooth route flags
                    audioConnected = audioManager.isBluetoothA2dpOn || audioManager.isBluetoothScoOn
                }
            }
        } catch (_: Exception) {
        }

        // Arguments are positional, so their order must match the SystemStats constructor.
        return SystemStats(batteryPercent, isCharging, fastCharging, temperature, thermalHot,
            batteryCurrentMicroAmps, ramUsed, ramTotal, uptime, hasVpn, networkType, rxBps, txBps, bluetoothEnabled,
            audioConnected, audioDeviceName)
    }
}
