/*
 * Works out corner radii, spacing and shapes for the navigation layouts from the screen-corner
 * radii the device reports and from its build identifiers. getDynamicCornerRadii reads the four
 * rounded-corner radii from the window insets and converts them from pixels to dp.
 * rememberNavProfile caches that result for each view and density, then passes its top and bottom
 * values into resolve. resolve picks one of two fixed profiles: a flat one built around the
 * default radius, or a rounded one whose outer corners follow the detected or fallback radii. The
 * squircle decision comes from forceSquircle when it is given, and otherwise from matching the
 * Build strings.
 */
package org.velvador.launcher.ui

import android.app.Activity
import android.os.Build
import android.view.RoundedCorner
import android.view.View
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import org.velvador.launcher.MainActivity

/**
 * Device-specific navigation and corner geometry profiles for the compact and
 * squircle navigation layouts.
 *
 * Reads the physical screen corner radii of the device at runtime.
 */
object DeviceNavProfiles {

    /**
     * Detects the physical display corner radii from the system (API 31+).
     * Returns null when no insets are available or no corner is rounded.
     */
    fun getDynamicCornerRadii(view: View, density: Density): DetectedCornerRadii? {
        // RoundedCorner and getRoundedCorner exist only from API 31, so older releases go straight
        // to the null return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A view that is not attached to a window has no root insets, so the lookup falls back
            // to the hosting Activity's decor view and then to MainActivity.instance's window; if
            // all three are null the method returns null.
            val insets = view.rootWindowInsets ?: run {
                // Try fetching from Activity context if the view is not yet attached
                val actCtx = view.context as? Activity
                actCtx?.window?.decorView?.rootWindowInsets ?: run {
                    // Fall back to the running MainActivity window
                    MainActivity.instance?.window?.decorView?.rootWindowInsets
                }
            } ?: return null

            // A missing corner counts as 0; these values stay in pixels until they are converted
            // below.
            val tl = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)?.radius ?: 0
            val tr = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT)?.radius ?: 0
            val bl = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT)?.radius ?: 0
            val br = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT)?.radius ?: 0

            // A result is built only when at least one corner is rounded; each radius becomes dp
            // through the density, so 78 px at density 3.0 gives 26 dp.
            if (tl > 0 || tr > 0 || bl > 0 || br > 0) {
                return DetectedCornerRadii(
                    with(density) { tl.toDp() },
                    with(density) { tr.toDp() },
                    with(density) { bl.toDp() },
                    with(density) { br.toDp() }
                )
            }
        }
        return null
    }

    /**
     * Detects if the current device is a Unihertz Titan 2 Elite or a similar Titan device.
     */
    fun isTitan2Elite(): Boolean {
        // Null build fields become empty strings, so the contains checks below just fail.
        val model = Build.MODEL ?: ""
        val manufacturer = Build.MANUFACTURER ?: ""
        val product = Build.PRODUCT ?: ""
        val device = Build.DEVICE ?: ""

        // One match is enough; every string is compared case-insensitively, and a manufacturer
        // match counts only together with a family match in the model.
        return model.contains("Titan 2 Elite", ignoreCase = true) ||
               model.contains("Titan2", ignoreCase = true) ||
               model.contains("Titan_2", ignoreCase = true) ||
               product.contains("Titan_2_Elite", ignoreCase = true) ||
               product.contains("Titan2", ignoreCase = true) ||
               device.contains("Titan2", ignoreCase = true) ||
               (manufacturer.contains("Unihertz", ignoreCase = true) && model.contains("Titan", ignoreCase = true))
    }

    fun isSquircleDisplay(): Boolean {
        // Looser than isTitan2Elite: a model substring or a manufacturer match alone is enough.
        return isTitan2Elite() || Build.MODEL.contains("Titan", ignoreCase = true) || Build.MANUFACTURER.contains("Unihertz", ignoreCase = true)
    }

    // Default corner radius used on squircle displays (26dp)
    const val DEFAULT_SQUIRCLE_RADIUS_DP = 26

    /**
     * Resolves a navigation profile for the given screen type and device.
     * Uses the detected physical corner radii when they are provided.
     */
    fun resolve(
        defaultCornerRadiusDp: Int = 8,
        dynamicTopRadiusDp: Dp? = null,
        dynamicBottomRadiusDp: Dp? = null,
        forceSquircle: Boolean? = null
    ): SquircleNavProfile {
        // An explicit true or false in forceSquircle overrides detection.
        val isSquircle = forceSquircle ?: isSquircleDisplay()
        val baseRadius = defaultCornerRadiusDp.dp
        val squircleRadius = DEFAULT_SQUIRCLE_RADIUS_DP.dp

        // Use detected hardware corner radii if available, otherwise the squircle
        // default (26dp) on squircle displays or the base radius elsewhere.
        val topRadius = when {
            // A detected radius is used only when it is positive; null or 0 dp falls through to
            // the squircle default or the base radius.
            dynamicTopRadiusDp != null && dynamicTopRadiusDp > 0.dp -> dynamicTopRadiusDp
            isSquircle -> squircleRadius
            else -> baseRadius
        }
        val bottomRadius = when {
            dynamicBottomRadiusDp != null && dynamicBottomRadiusDp > 0.dp -> dynamicBottomRadiusDp
            isSquircle -> squircleRadius
            else -> baseRadius
        }

        // The flat profile is chosen only for a non-squircle display whose detected bottom radius
        // is absent or at most 12 dp. A non-squircle device that reports 20 dp at the bottom takes
        // the rounded branch with bottomRadius 20 dp, and its topRadius is then the detected value
        // or the base radius.
        return if (!isSquircle && (dynamicBottomRadiusDp == null || dynamicBottomRadiusDp <= 12.dp)) {
            // The inner corners use defaultCornerRadiusDp minus 2, with a floor of 6: the default
            // 8 gives 6 dp, 12 gives 10 dp, and 4 is raised to 6 dp.
            SquircleNavProfile(
                false,
                baseRadius,
                baseRadius,
                RoundedCornerShape(baseRadius),
                6.dp,
                6.dp,
                6.dp,
                1.dp,
                RoundedCornerShape(
                    topStart = (defaultCornerRadiusDp - 2).coerceAtLeast(6).dp,
                    topEnd = 4.dp,
                    bottomEnd = 4.dp,
                    bottomStart = (defaultCornerRadiusDp - 2).coerceAtLeast(6).dp
                ),
                RoundedCornerShape(4.dp),
                RoundedCornerShape(
                    topStart = 4.dp,
                    topEnd = (defaultCornerRadiusDp - 2).coerceAtLeast(6).dp,
                    bottomEnd = (defaultCornerRadiusDp - 2).coerceAtLeast(6).dp,
                    bottomStart = 4.dp
                ),
                RoundedCornerShape(baseRadius),
                8.dp,
                8.dp,
                4.dp,
                4.dp,
                8.dp
            )
        } else {
            // The outer corners of these shapes take bottomRadius or topRadius, so they follow the
            // screen's corners; the inner corners stay at 4 or 6 dp.
            SquircleNavProfile(
                true,
                topRadius,
                bottomRadius,
                RoundedCornerShape(
                    topStart = 4.dp,
                    topEnd = 4.dp,
                    bottomEnd = bottomRadius,
                    bottomStart = bottomRadius
                ),
                8.dp,
                8.dp,
                8.dp,
                1.dp,
                RoundedCornerShape(
                    topStart = 6.dp,
                    topEnd = 4.dp,
                    bottomEnd = 4.dp,
                    bottomStart = bottomRadius
                ),
                RoundedCornerShape(4.dp),
                RoundedCornerShape(
                    topStart = 4.dp,
                    topEnd = 6.dp,
                    bottomEnd = bottomRadius,
                    bottomStart = 4.dp
                ),
                RoundedCornerShape(
                    topStart = topRadius,
                    topEnd = topRadius,
                    bottomEnd = 4.dp,
                    bottomStart = 4.dp
                ),
                8.dp,
                8.dp,
                8.dp,
                2.dp,
                14.dp
            )
        }
    }

    @Composable
    fun rememberNavProfile(
        defaultCornerRadiusDp: Int = 8,
        forceSquircle: Boolean? = null
    ): SquircleNavProfile {
        val view = LocalView.current
        val density = LocalDensity.current
        // Detection runs once for each view and density pair. A null result from an unattached
        // view therefore stays until one of those keys changes.
        val detectedRadii = remember(view, density) { getDynamicCornerRadii(view, density) }
        
        // The profile is rebuilt only when the default radius, the detected radii or forceSquircle
        // change.
        return remember(defaultCornerRadiusDp, detectedRadii, forceSquircle) {
            resolve(
                defaultCornerRadiusDp = defaultCornerRadiusDp,
                dynamicTopRadiusDp = detectedRadii?.topRadiusDp,
                dynamicBottomRadiusDp = detectedRadii?.bottomRadiusDp,
                forceSquircle = forceSquircle
            )
        }
    }
}
