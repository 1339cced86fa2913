/*
 * Holds an icon pack's inner icon scale and its lists of back, mask and upon drawable names.
 */
package org.velvador.launcher.theme

data class IconPackFallbackConfig(
    val scale: Float = 0.75f,
    val iconBacks: List<String> = emptyList(),
    val iconMasks: List<String> = emptyList(),
    val iconUpons: List<String> = emptyList()
) {
    /**
     * Upon names alone don't enable masking.
     */
    val hasMaskingSupport: Boolean get() = iconBacks.isNotEmpty() || iconMasks.isNotEmpty()
}
