/*
 * Receives carousel navigation commands from a flow and applies the same index steps as the key
 * handler. It moves the centered index back or forward within the list bounds, or opens the
 * centered article. Each emit reads the centered index afresh, so consecutive commands build on
 * the latest position.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.velvador.launcher.model.NewsArticle

/**
 * Moves the carousel or opens the centered article for each [CarouselNavCommand].
 */
internal class NavCommandCollector(
    private val articles: List<NewsArticle>,
    private val onArticleClick: (NewsArticle) -> Unit,
    private val listState: LazyListState,
    private val coroutineScope: CoroutineScope,
    private val carouselHeightPx: MutableFloatState,
) : FlowCollector<CarouselNavCommand> {
    override suspend fun emit(value: CarouselNavCommand) {
        when (value) {
            CarouselNavCommand.PREV, CarouselNavCommand.UP -> {
                val current = getCenteredItemIndex(listState)
                scrollToCenterItem(
                    coroutineScope,
                    listState,
                    carouselHeightPx,
                    (current - 1).coerceAtLeast(0)
                )
            }

            CarouselNavCommand.NEXT, CarouselNavCommand.DOWN -> {
                val current = getCenteredItemIndex(listState)
                val target = (current + 1).coerceAtMost(articles.size - 1)
                // An empty list gives -1, so there is nothing to scroll to
                if (target >= 0) {
                    scrollToCenterItem(
                        coroutineScope,
                        listState,
                        carouselHeightPx,
                        target
                    )
                }
            }

            CarouselNavCommand.LAUNCH_CENTERED -> {
                val current = getCenteredItemIndex(listState)
                // Does nothing when the centered index has no matching article.
                articles.getOrNull(current)?.let(onArticleClick)
            }
            else -> {}
        }
    }
}
