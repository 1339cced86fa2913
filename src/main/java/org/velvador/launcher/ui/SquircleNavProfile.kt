/*
 * Holds the shapes, corner radii and padding for the top and bottom navigation containers and the
 * three bottom buttons as one immutable value.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp

/**
 * As a data class, a whole profile can be compared by value or copied with only some fields
 * changed.
 */
data class SquircleNavProfile(
    val isSquircleCutout: Boolean,
    val topCornerRadiusDp: Dp,
    val bottomCornerRadiusDp: Dp,
    val bottomContainerShape: RoundedCornerShape,
    val bottomContainerPaddingStart: Dp,
    val bottomContainerPaddingEnd: Dp,
    val bottomContainerPaddingBottom: Dp,
    val bottomContainerPaddingTop: Dp,
    val bottomStartButtonShape: RoundedCornerShape,
    val bottomCenterButtonShape: RoundedCornerShape,
    val bottomEndButtonShape: RoundedCornerShape,
    val topContainerShape: RoundedCornerShape,
    val topContainerPaddingStart: Dp,
    val topContainerPaddingEnd: Dp,
    val topContainerPaddingTop: Dp,
    val topContainerPaddingBottom: Dp,
    val topInnerPaddingHorizontal: Dp
)
