/*
 * Enumerates four connection states: Wi-Fi, cellular, Ethernet, or offline.
 */
package org.velvador.launcher.service

enum class NetworkType {
    WIFI,
    CELLULAR,
    ETHERNET,
    OFFLINE
}
