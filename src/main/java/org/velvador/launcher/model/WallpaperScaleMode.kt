/*
 * Defines the two wallpaper scaling choices, each carrying a long label, a short label and a
 * one-sentence description for display.
 */
package org.velvador.launcher.model

enum class WallpaperScaleMode(
    val label: String,
    val shortLabel: String,
    val description: String
) {
    FILL(
        "Auto Fill & Center Crop",
        "FILL",
        "Automatically resizes and centers theme artwork to fill the display without stretching"
    ),
    FIT(
        "Scale to Fit (Letterbox)",
        "FIT",
        "Scales full artwork to fit within the screen without cropping, padded with theme background"
    );
}
