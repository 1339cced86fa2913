/*
 * Stores one carousel item's arguments (its app, index, state flags, alpha, scale, callbacks and
 * modifier) and on each invoke hands them, with the composer and int, to carouselLambda8.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import org.velvador.launcher.model.AppInfo

// Recomposition entry that forwards the captured arguments together with the composer.
class HorizontalAppCarouselLambda8(
    val app: AppInfo,
    val index: Int,
    val isSelected: Boolean,
    val isFocused: Boolean,
    val isDimmed: Boolean,
    val columnIndex: Int,
    val alpha: Float,
    val scale: Float,
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val modifier: Modifier,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        // Order follows carouselLambda8's parameters; the three flag ints pass through untouched.
        carouselLambda8(app, index, isSelected, isFocused, isDimmed,
            columnIndex, alpha, scale, onClick, onLongClick, modifier,
            changedFlags, changedFlags1, defaultFlags, composer, i)
    }
}
