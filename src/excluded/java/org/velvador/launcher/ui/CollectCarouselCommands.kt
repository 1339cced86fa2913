/*
 * Feeds carousel navigation commands to a CarouselCommandHandler built from the list state, item
 * count, click callback and app list.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.SharedFlow
import org.velvador.launcher.model.AppInfo

internal suspend fun collectCarouselCommands(
    carouselCommands: SharedFlow<CarouselNavCommand>?,
    listState: LazyListState,
    totalCount: Int,
    onAppClick: (AppInfo) -> Unit,
    apps: List<AppInfo>,
) {
    // A null command flow returns at once without collecting anything.
    carouselCommands?.collect(CarouselCommandHandler(listState, totalCount, onAppClick, apps))
}
