/*
 * Holds a fixed set of carousel arguments so the carousel can be run again later: each invoke
 * passes the stored values, plus the composer and int it receives, straight to carouselLambda12.
 */
package org.velvador.launcher.ui

import android.graphics.drawable.Drawable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.SharedFlow
import org.velvador.launcher.model.AppInfo

// Recomposition entry that forwards the captured arguments together with the composer.
class HorizontalAppCarouselLambda12(
    val apps: List<AppInfo>,
    val totalCount: Int,
    val pinnedPackages: Set<String>,
    val appIconCache: Map<String, Drawable>,
    val showLabels: Boolean,
    val compact: Boolean,
    val carouselCommands: SharedFlow<CarouselNavCommand>?,
    val onAppClick: (AppInfo) -> Unit,
    val onAppLongClick: (AppInfo) -> Unit,
    val onSwipeUp: (AppInfo) -> Unit,
    val onSwipeDown: (AppInfo) -> Unit,
    val onCenteredAppChanged: (AppInfo) -> Unit,
    val onBackgroundClick: () -> Unit,
    val onEmptyClick: () -> Unit,
    val selectedApp: AppInfo?,
    val onAppSelected: (AppInfo?) -> Unit,
    val onPageChanged: () -> Unit,
    val isEnabled: Boolean,
    val modifier: Modifier,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and i change between calls; every other argument comes from the properties set
     * at construction.
     */
    override fun invoke(composer: Composer, i: Int) {
        // Arguments are positional, so their order here must match carouselLambda12's parameter
        // order, with the three flag ints passed through unchanged.
        carouselLambda12(apps, totalCount, pinnedPackages, appIconCache, showLabels,
            compact, carouselCommands, onAppClick, onAppLongClick, onSwipeUp,
            onSwipeDown, onCenteredAppChanged, onBackgroundClick, onEmptyClick,
            selectedApp, onAppSelected, onPageChanged, isEnabled, modifier,
            changedFlags, changedFlags1, defaultFlags, composer, i)
    }
}
