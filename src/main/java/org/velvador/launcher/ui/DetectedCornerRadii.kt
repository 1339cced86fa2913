package org.velvador.launcher.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Per-corner radii in Dp.
 */
data class DetectedCornerRadii(
    val topStartDp: Dp,
    val topEndDp: Dp,
    val bottomStartDp: Dp,
    val bottomEndDp: Dp,
) {
    /**
     * Largest top corner radius, falling back to the bottom radius when the
     * top corners are square.
     */
    val topRadiusDp: Dp get() {
        val max = maxOf(topStartDp, topEndDp)
        // Example: top 0/0, bottom 12/8 gives 12.dp.
        return if (max > 0.dp) max else bottomRadiusDp
    }
    /**
     * Falls back to the raw top maximum rather than topRadiusDp, so the two getters never call
     * each other; all-zero corners give 0.dp.
     */
    val bottomRadiusDp: Dp get() {
        val max = maxOf(bottomStartDp, bottomEndDp)
        return if (max > 0.dp) max else maxOf(topStartDp, topEndDp)
    }
}
