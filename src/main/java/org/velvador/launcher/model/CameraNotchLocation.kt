/*
 * Enumerates cutout placement choices, each with a short label and a one-line description.
 */
package org.velvador.launcher.model

// Camera Notch Location for hardware cutout positioning
enum class CameraNotchLocation(val label: String, val shortDesc: String) {
    AUTO("Auto", "Auto-detect hardware cutout from display insets"),
    TOP_LEFT("Left", "Titan 2 / Left hole-punch"),
    TOP_CENTER("Center", "Centered punch hole / Pixel / Motorola"),
    TOP_RIGHT("Right", "Top right punch hole"),
    /**
     * The only option whose description mentions manual X/Y coordinates.
     */
    CUSTOM("Custom", "Manual X/Y coordinates")
}
