/*
 * Builds one carousel entry from the list's live layout: it measures how far this item sits from
 * the viewport center, turns that distance into a TurntableTransform of tilt, scale, opacity and
 * focus, and passes those values with click, like and hide callbacks to NewsArticleCard3D. The
 * focus flag decides what a click does. Centering goes through getCenteredItemIndex and
 * scrollToCenterItem, which share listState and carouselHeightPx with the key and command
 * handlers.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import org.velvador.launcher.model.NewsArticle

internal class ArticleListItem(
    private val articles: List<NewsArticle>,
    private val listState: LazyListState,
    private val isLarge: Boolean,
    private val onLikeArticle: (NewsArticle) -> Unit,
    private val onDislikeArticle: (NewsArticle) -> Unit,
    private val carouselHeightPx: MutableFloatState,
    private val onArticleClick: (NewsArticle) -> Unit,
    private val coroutineScope: CoroutineScope,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val article = articles[index]
        val layoutInfo = listState.layoutInfo
        // Null when the item is not in the current visible layout, and a null here selects the
        // neutral transform below.
        val visibleItem = layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == index }

        // Tilt, shrink and fade items by their distance from the viewport center
        val transform = if (visibleItem != null && carouselHeightPx.floatValue > 0f) {
            val viewportCenter =
                (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
            val itemCenter = visibleItem.offset + visibleItem.size / 2f
            val carouselHalfHeight = carouselHeightPx.floatValue / 2f

            // Offset in units of half the carousel height. For example, a height of 1000 and an
            // item 250 px below center gives 0.5, which yields rotationX 11, scale 0.93 and alpha
            // 0.825.
            val distFromCenter =
                (itemCenter - viewportCenter) /
                    carouselHalfHeight.coerceAtLeast(1f)
            // Clamping bounds the effect: at the 1.5 limit, tilt reaches ±33 degrees, scale
            // bottoms out at 0.85 and alpha at 0.55.
            val clampedDistance = distFromCenter.coerceIn(-1.5f, 1.5f)
            val absDist = abs(clampedDistance)
            val isCentered = index == getCenteredItemIndex(listState)
            val isFocused = isCentered || absDist < 0.22f

            // The centered item, when within 0.15 of the center, snaps flat and full size.
            val rotationX = if (isCentered && absDist < 0.15f) 0f else clampedDistance * 22f
            val scale =
                if (isCentered && absDist < 0.15f) 1f else 1f - (0.14f * absDist).coerceIn(0f, 0.15f)
            val alpha =
                if (isCentered && absDist < 0.15f) 1f else 1f - (0.35f * absDist).coerceIn(0f, 0.45f)

            TurntableTransform(
                rotationX = rotationX,
                scale = scale,
                alpha = alpha,
                isFocused = isFocused,
            )
        } else {
            // This branch runs before the carousel height is measured or while the item is off
            // screen. It applies no effect and treats only the first item as focused.
            TurntableTransform(0f, 1f, 1f, index == 0)
        }

        // A focused card opens its article; any other card is scrolled toward the center instead.
        val onClick: () -> Unit = {
            if (transform.isFocused) {
                onArticleClick(article)
            } else {
                scrollToCenterItem(coroutineScope, listState, carouselHeightPx, index)
            }
        }

        // Remembered per callback and article, so the card receives the same lambda across
        // recompositions.
        val onLike: () -> Unit = remember(onLikeArticle, article) { { onLikeArticle(article) } }
        val onDislike: () -> Unit = remember(onDislikeArticle, article) { { onDislikeArticle(article) } }

        NewsArticleCard3D(
            article = article,
            index = index + 1,
            rotationX = transform.rotationX,
            scale = transform.scale,
            alpha = transform.alpha,
            isSelected = transform.isFocused,
            isLarge = isLarge,
            onClick = onClick,
            onLike = onLike,
            onHide = onDislike,
        )
    }
}
