package org.velvador.launcher.theme

/**
 * Look-and-feel controls beyond color: border width, corner radius, gaps,
 * panel transparency and optional visual effects.
 */
data class VelvadorStyle(
    val borderWidthDp: Int = 1,
    val cornerRadiusDp: Int = 8,
    val windowGapDp: Int = 6,
    val panelAlpha: Float = 0.72f,
    val enableAcrylicBlur: Boolean = true,
    val enableNeonGlow: Boolean = false,
)
