package org.velvador.launcher.service

/**
 * A named color palette preset.
 */
data class WallpaperPreset(
    /** Preset identifier. */
    val id: String,
    /** Human-readable display name. */
    val name: String,
    /** Short description of the preset. */
    val description: String,
    /** Palette colors as hex strings. */
    val colors: List<String>
)
