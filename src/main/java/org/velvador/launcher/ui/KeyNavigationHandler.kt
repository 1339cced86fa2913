/*
 * Turns hardware key presses into carousel movement. Up and down ask scrollToCenterItem for the
 * neighbor of the index that getCenteredItemIndex reports, and confirm keys open that article
 * through onArticleClick. The class is itself a (KeyEvent) -> Boolean, so an instance can be
 * passed directly wherever a key listener lambda is expected.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import org.velvador.launcher.model.NewsArticle

/**
 * Handles D-pad and confirm keys on key down; returns whether the key was consumed.
 */
internal class KeyNavigationHandler(
    private val articles: List<NewsArticle>,
    private val onArticleClick: (NewsArticle) -> Unit,
    private val listState: LazyListState,
    private val coroutineScope: CoroutineScope,
    private val carouselHeightPx: MutableFloatState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        var handled = false
        // Key-up and other event types return false, so only the press is acted on and the release
        // is left to other handlers.
        if (event.type != KeyEventType.KeyDown) return handled
        when (event.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                val current = getCenteredItemIndex(listState)
                scrollToCenterItem(
                    coroutineScope,
                    listState,
                    carouselHeightPx,
                    (current - 1).coerceAtLeast(0),
                )
                handled = true
            }

            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                val current = getCenteredItemIndex(listState)
                scrollToCenterItem(
                    coroutineScope,
                    listState,
                    carouselHeightPx,
                    (current + 1).coerceAtMost(articles.size - 1),
                )
                handled = true
            }

            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_SPACE,
            android.view.KeyEvent.KEYCODE_ENTER,
            android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
            -> {
                val current = getCenteredItemIndex(listState)
                // Using getOrNull means an out-of-range index leaves the key unconsumed instead of
                // throwing.
                val article = articles.getOrNull(current)
                if (article != null) {
                    onArticleClick(article)
                    handled = true
                }
            }
        }
        return handled
    }
}
