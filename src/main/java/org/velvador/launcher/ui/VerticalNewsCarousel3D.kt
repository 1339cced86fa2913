/*
 * Renders a vertical news list, a header for choosing and refreshing the feed, and the article
 * cards, and moves between cards by scrolling each one to the middle of the viewport.
 * VerticalNewsCarousel3D uses the loading flag, the error and the article list to choose one of
 * four body states. In the list state it passes each article to NewsArticleCard3D. Hardware keys
 * and an optional shared command flow both navigate the same way: getCenteredItemIndex finds the
 * current card, and scrollToCenterItem animates to the previous or next one, wrapping at either
 * end. The measured carousel height lives in a float state that is written while the body is
 * composed and read by both the list padding and the scroll helper. Article and feed actions go
 * back to the caller through callbacks, and the composable keeps no article or feed data of its
 * own.
 */
package org.velvador.launcher.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.velvador.launcher.model.NewsArticle
import org.velvador.launcher.model.NewsFeed
import org.velvador.launcher.service.AsyncNewsThumbnail
import org.velvador.launcher.theme.VelvadorTheme

/**
 * Shows the feed header, then a body that is a loading message, an error with retry, an empty
 * message or the card list, and shows the feed picker on top when showFeedPicker is true. The
 * caller owns the list, the loading and error values and the picker visibility, and this
 * composable only reports taps and keys through the callbacks.
 */
@Composable
fun VerticalNewsCarousel3D(
    articles: List<NewsArticle>,
    isNewsLoading: Boolean,
    newsError: String?,
    selectedNewsFeedName: String,
    selectedNewsFeedUrl: String,
    customNewsFeeds: List<NewsFeed> = emptyList(),
    mixedFeedUrls: Set<String> = emptySet(),
    commandsFlow: SharedFlow<CarouselNavCommand>? = null,
    onSelectFeed: (NewsFeed) -> Unit,
    onRefreshFeed: () -> Unit,
    onOpenArticle: (NewsArticle) -> Unit,
    onLikeArticle: (NewsArticle) -> Unit = {},
    onDislikeArticle: (NewsArticle) -> Unit = {},
    onToggleMixedFeed: (String) -> Unit = {},
    onAddCustomFeed: (String, String) -> Unit,
    showFeedPicker: Boolean = false,
    onOpenFeedPicker: () -> Unit = {},
    onDismissFeedPicker: () -> Unit = {},
    isStatusBarHidden: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val current = VelvadorTheme.current
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Holds the body height in pixels and stays 0 until the first measure. It is a remembered
    // state so that scrollToCenterItem can read the latest value from inside its coroutine rather
    // than a copy captured at launch.
    val carouselHeightPx = remember { mutableFloatStateOf(0f) }

    // The label is recomputed only when the feed name or URL changes. A URL equal to
    // "curated_mix", or a name containing "curated" in any case, gives the fixed label, so a feed
    // named "My CURATED picks" also shows "Curated News".
    val displayFeedName = remember(selectedNewsFeedName, selectedNewsFeedUrl) {
        if (selectedNewsFeedUrl == "curated_mix" || selectedNewsFeedName.contains("curated", ignoreCase = true)) {
            "Curated News"
        } else {
            // For any other feed, one fixed character sequence is removed wherever it appears and
            // the rest is trimmed. A name made of only that sequence and spaces therefore gives an
            // empty label.
            selectedNewsFeedName.replace("\ud83d\udd25", "").trim()
        }
    }

    // The list state is shared by the snap behaviour, the key handler, the command collector and
    // both scroll helpers, so all of them see the same scroll position.
    val listState = rememberLazyListState()
    // Makes a fling settle on an item position instead of stopping between cards.
    val snapBehavior = rememberSnapFlingBehavior(lazyListState = listState)

    // This local wrapper binds this list's state so that callers inside the composable need no
    // arguments. The inner call has one argument, so it resolves to the top-level function and not
    // to this wrapper.
    fun getCenteredItemIndex(): Int = getCenteredItemIndex(listState)

    // This local wrapper binds the scope, list state and height state. Each call launches its own
    // coroutine and returns at once, without waiting for the scroll to end.
    fun scrollToCenterItem(targetIndex: Int) = scrollToCenterItem(coroutineScope, listState, carouselHeightPx, targetIndex)

    // The effect restarts when the command flow or the article list changes, so the wrap-around
    // bounds and Select in the collector always use the current list. A command that arrives while
    // the list is empty is dropped.
    LaunchedEffect(commandsFlow, articles) {
        // With no flow, only key events on the list can drive navigation.
        if (commandsFlow == null) return@LaunchedEffect
        commandsFlow.collect { command ->
            if (articles.isEmpty()) return@collect
            // The index is read when each command arrives, so repeated commands advance from
            // wherever the list has scrolled by then. It is 0 if no item is visible.
            val currentIndex = getCenteredItemIndex()
            when (command) {
                CarouselNavCommand.UP -> {
                    // UP wraps from the first card to the last one. With 5 articles, index 0 gives
                    // target 4 and index 3 gives target 2.
                    val targetIndex = if (currentIndex > 0) currentIndex - 1 else articles.size - 1
                    scrollToCenterItem(targetIndex)
                }
                CarouselNavCommand.DOWN -> {
                    // DOWN wraps from the last card to the first one. With 5 articles, index 4
                    // gives target 0.
                    val targetIndex = if (currentIndex < articles.size - 1) currentIndex + 1 else 0
                    scrollToCenterItem(targetIndex)
                }
                CarouselNavCommand.Select -> {
                    // Select opens the card nearest the middle, which is the one a preceding UP or
                    // DOWN is moving toward only after that scroll has finished.
                    onOpenArticle(articles[currentIndex])
                }
                else -> Unit
            }
        }
    }

    // The outer Box stacks the feed picker over the column when it is shown. Both children fill
    // the same area and start at the top left.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 2.dp)
        ) {
            // The header row keeps the feed selector and the sync button together in the middle
            // with 8dp between them.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
            ) {
                // Button 1: Feed Name Selector
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(current.colors.surfaceVariant.copy(alpha = 0.8f))
                        .border(0.5.dp, current.colors.secondary, RoundedCornerShape(4.dp))
                        .clickable { onOpenFeedPicker() }
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    // Shows the cleaned feed name, limited to one line, and ends it with an
                    // ellipsis if it is too long for the space.
                    Text(
                        text = "\u25bc $displayFeedName",
                        color = current.colors.secondary,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                // Button 2: Sync
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(current.colors.surfaceVariant)
                        .border(0.5.dp, current.colors.border, RoundedCornerShape(4.dp))
                        .clickable { onRefreshFeed() }
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    // Only the label changes while loading. The button stays clickable, and each
                    // tap calls onRefreshFeed again.
                    Text(
                        text = if (isNewsLoading) "\u23f3" else "\u21bb SYNC",
                        color = current.colors.tertiary,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // The weight gives the body all the height the header leaves, so maxHeight here is the
            // carousel height that the padding math and the scroll helper rely on.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // Converts the allowed height from dp to pixels with the current screen density.
                val measuredHeightPx = with(density) { maxHeight.toPx() }
                // The state is written only when the height is positive and has changed. An
                // unchanged size therefore does not cause another write, and the readers of this
                // state do not recompose again.
                if (measuredHeightPx > 0f && carouselHeightPx.floatValue != measuredHeightPx) {
                    carouselHeightPx.floatValue = measuredHeightPx
                }

                when {
                    // The branches are checked in order, and the first three apply only when the
                    // list is empty. Once any articles exist, the list is shown even while loading
                    // or after an error, and only the sync label shows that loading is in
                    // progress.
                    isNewsLoading && articles.isEmpty() -> {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = "\udb81\udea9 Fetching live tech articles from $displayFeedName...",
                                color = current.colors.primary,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }

                    // The error view is reached only when the list is empty and loading is not
                    // running, because the loading branch comes first.
                    newsError != null && articles.isEmpty() -> {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 22.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(current.colors.surfaceVariant.copy(alpha = 0.5f))
                                .border(0.5.dp, current.colors.error, RoundedCornerShape(8.dp))
                                .padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = "Failed to load feed: $newsError",
                                color = current.colors.error,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // RETRY calls the same refresh callback as the sync button in the
                            // header.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(current.colors.primary)
                                    .clickable { onRefreshFeed() }
                                    .padding(horizontal = 12.dp, vertical = 4.dp)
                            ) {
                                Text(
                                    text = "RETRY",
                                    color = current.colors.surface,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                    }

                    // Reached when the list is empty, nothing is loading and there is no error,
                    // for example after a load that returned no items.
                    articles.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // This uses selectedNewsFeedName as given, unlike the header, which shows
                            // displayFeedName.
                            Text(
                                text = "No articles found in $selectedNewsFeedName.\nTap [\u25bc $selectedNewsFeedName] to select another feed.",
                                color = current.colors.onSurfaceMuted,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    else -> {
                        // Pad so the first and last cards can sit in the vertical center
                        val baseTopPadding = if (carouselHeightPx.floatValue > 0f) {
                            // Centering uses a fixed card height of 145dp, so the first and last
                            // cards land exactly in the middle only when they are that tall.
                            // Larger cards with a thumbnail sit a little off center.
                            val cardHeightPx = with(density) { 145.dp.toPx() }
                            // For example, at density 2 with an 800px body, the card is 290px tall
                            // and p is 400 - 145 = 255px, which becomes 127.5dp.
                            val p = carouselHeightPx.floatValue / 2f - cardHeightPx / 2f
                            // The padding is never less than 16dp. At density 2 with a 300px body,
                            // p is 150 - 145 = 5px, which is raised to 32px, or 16dp.
                            with(density) { p.coerceAtLeast(16.dp.toPx()).toDp() }
                        } else {
                            // Used before the first measure, while the height is still 0.
                            120.dp
                        }

                        // The list fills the body height but is at most 640dp wide. It is centered
                        // in the body because the enclosing BoxWithConstraints aligns its content
                        // to the center.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .widthIn(max = 640.dp)
                                .fillMaxHeight()
                                .focusable()
                                .onKeyEvent { keyEvent ->
                                    if (keyEvent.type == KeyEventType.KeyDown) {
                                        // This branch runs only when the list is non-empty, so the
                                        // wrap targets below always fall inside the list.
                                        val currentIndex = getCenteredItemIndex()
                                        when (keyEvent.key) {
                                            // Left acts the same as Up, so a four-way pad can move
                                            // backwards with either key.
                                            Key.DirectionUp, Key.DirectionLeft -> {
                                                val targetIndex = if (currentIndex > 0) currentIndex - 1 else articles.size - 1
                                                scrollToCenterItem(targetIndex)
                                                // Returning true consumes the key so that it does
                                                // not also move focus. The scroll itself runs later
                                                // in its own coroutine.
                                                true
                                            }
                                            // Right acts the same as Down, and the last card wraps
                                            // to index 0.
                                            Key.DirectionDown, Key.DirectionRight -> {
                                                val targetIndex = if (currentIndex < articles.size - 1) currentIndex + 1 else 0
                                                scrollToCenterItem(targetIndex)
                                                true
                                            }
                                            Key.Enter, Key.NumPadEnter -> {
                                                if (articles.isNotEmpty()) {
                                                    // Enter opens the card nearest the middle, the same
                                                    // choice that Select makes in the command collector.
                                                    onOpenArticle(articles[currentIndex])
                                                    true
                                                } else {
                                                    false
                                                }
                                            }
                                            else -> false
                                        }
                                    } else {
                                        // Key-up and other event types are passed on without being
                                        // consumed, so only key-down moves the carousel.
                                        false
                                    }
                                },
                            state = listState,
                            contentPadding = PaddingValues(horizontal = 22.dp, vertical = baseTopPadding),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            flingBehavior = snapBehavior
                        ) {
                            // Article ids act as item keys, and LazyColumn rejects two items with
                            // the same key, so ids must be unique within a list. Keys let the list
                            // keep its position on an item when articles are added or removed
                            // ahead of it.
                            items(count = articles.size, key = { articles[it].id }) { index ->
                                val article = articles[index]
                                // Every card is drawn flat, at full size and fully opaque, and
                                // none is marked selected, so the 3D and selection options of the
                                // card are not used here. The large style follows
                                // isStatusBarHidden.
                                NewsArticleCard3D(
                                    article = article,
                                    index = index,
                                    scale = 1f,
                                    rotationX = 0f,
                                    alpha = 1f,
                                    isSelected = false,
                                    isLarge = isStatusBarHidden,
                                    onClick = { onOpenArticle(article) },
                                    onLike = { onLikeArticle(article) },
                                    onHide = { onDislikeArticle(article) }
                                )
                            }
                        }
                    }
                }
            }
        }

        // Inline Feed Selection Overlay
        if (showFeedPicker) {
            // The picker's arguments are passed by position in this order: current URL, custom
            // feeds, mixed feed URLs, select, toggle mix, add custom feed and dismiss.
            NewsFeedPickerDialog(
                selectedNewsFeedUrl,
                customNewsFeeds,
                mixedFeedUrls,
                { feed ->
                    onSelectFeed(feed)
                    // Choosing a feed closes the picker right after the selection callback.
                    // Toggling a feed in the mix or adding a custom feed leaves it open.
                    onDismissFeedPicker()
                },
                onToggleMixedFeed,
                { name, url ->
                    onAddCustomFeed(name, url)
                },
                onDismissFeedPicker
            )
        }
    }
}


// Index of the visible item whose center is closest to the viewport center
internal fun getCenteredItemIndex(listState: LazyListState): Int {
    // Works only from the last layout pass. Items that are not laid out are never considered, and
    // the result can lag behind a scroll that is still running.
    val layoutInfo = listState.layoutInfo
    // An empty viewport gives 0. Callers treat 0 as the first article even when no article is
    // visible.
    if (layoutInfo.visibleItemsInfo.isEmpty()) return 0
    // The viewport midpoint is found from its start and end offsets. For a viewport from 0 to 800,
    // the center is 400.
    val center = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    var closestIndex = 0
    var minDistance = Float.MAX_VALUE

    layoutInfo.visibleItemsInfo.forEach { item ->
        val itemCenter = item.offset + item.size / 2f
        val dist = kotlin.math.abs(itemCenter - center)
        // Because the comparison is strict, the earlier visible item is kept when two items are
        // equally close to the center.
        if (dist < minDistance) {
            minDistance = dist
            // Keeps the list index rather than the position in the visible list, so the result can
            // index the articles directly.
            closestIndex = item.index
        }
    }
    return closestIndex
}

/**
 * Scrolls so that the target item's center lines up with the viewport center. It returns at once
 * and does its work in a coroutine on the given scope. A new scroll on the same LazyListState
 * cancels one that is still running, so quick repeated presses end at the last target.
 */
internal fun scrollToCenterItem(coroutineScope: CoroutineScope, listState: LazyListState, carouselHeightPx: MutableFloatState, targetIndex: Int) {
    coroutineScope.launch {
        // If the target is already laid out, one relative scroll is enough. Otherwise its position
        // is unknown until the list has jumped to it.
        val targetItem = listState.layoutInfo.visibleItemsInfo.find { it.index == targetIndex }
        // Precise centering waits for a measured height. Until then, even a visible target takes
        // the jump path.
        if (targetItem != null && carouselHeightPx.floatValue > 0f) {
            val center = (listState.layoutInfo.viewportStartOffset + listState.layoutInfo.viewportEndOffset) / 2f
            val itemCenter = targetItem.offset + targetItem.size / 2f
            // A positive difference scrolls forward and moves the item up. An item center of 610
            // against a center of 400 scrolls by 210px.
            listState.animateScrollBy(itemCenter - center)
        } else {
            // Item not laid out yet: jump to it first, then center it
            listState.animateScrollToItem(targetIndex)
            // The layout is read again after the jump, because the target's offset is only known
            // once it has been laid out at its new position.
            val refreshedItem = listState.layoutInfo.visibleItemsInfo.find { it.index == targetIndex }
            // If the item is still missing or the height is still 0, the list stays where the jump
            // left it, with the item at the top.
            if (refreshedItem != null && carouselHeightPx.floatValue > 0f) {
                val center = (listState.layoutInfo.viewportStartOffset + listState.layoutInfo.viewportEndOffset) / 2f
                val itemCenter = refreshedItem.offset + refreshedItem.size / 2f
                // Finishes the wrap-around case. For example, going from the last card to index 0
                // jumps to the start and then adjusts by any remaining distance from the center.
                listState.animateScrollBy(itemCenter - center)
            }
        }
    }
}

/**
 * Draws one article card with a source badge, an optional liked or recommended badge, the age and
 * the index, then an optional thumbnail with the title and summary, and a footer with the host and
 * the Like, Hide and Read actions. The rotation, scale and alpha values are applied as a graphics
 * layer over the whole card.
 */
@Composable
fun NewsArticleCard3D(
    article: NewsArticle,
    index: Int,
    rotationX: Float,
    scale: Float,
    alpha: Float,
    isSelected: Boolean,
    isLarge: Boolean = false,
    onClick: () -> Unit,
    onLike: () -> Unit = {},
    onHide: () -> Unit = {}
) {
    val current = VelvadorTheme.current
    // This is the density factor (pixels per dp), not a LocalDensity object. It sets the camera
    // distance in step with the screen density.
    val density = LocalDensity.current.density

    // border width based on selection state
    val borderWidth = if (isSelected) current.style.borderWidthDp.dp * 1.5f else current.style.borderWidthDp.dp

    // safe calculation for host URIs
    val hostName = remember(article.link) {
        // A link with no host gives an empty string, and a parse that throws also gives an empty
        // string. The value is remembered per link, so the parse runs again only when the link
        // changes.
        try { Uri.parse(article.link).host ?: "" } catch (e: Exception) { "" }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // A larger camera distance flattens the perspective of the rotation, so tilted
                // cards are not stretched much toward the viewer.
                cameraDistance = 16f * density
                // Positive rotation tilts the card about its horizontal center line. With 0, as
                // the carousel passes, the card is flat.
                this.rotationX = rotationX
                scaleX = scale
                scaleY = scale
                // The layer comes before clip, background, border and clickable, so the tilt,
                // scale and fade apply to the whole card, including its border.
                this.alpha = alpha
            }
            .clip(RoundedCornerShape(8.dp))
            .background(current.colors.surface.copy(alpha = if (isSelected) 0.95f else 0.82f))
            .border(
                width = borderWidth,
                color = if (isSelected) current.colors.primary else current.colors.border,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable { onClick() }
            .padding(10.dp)
    ) {
        // The card has three rows stacked in order: header, body and footer, with 6dp spacers
        // between them.
        Column(modifier = Modifier.fillMaxWidth()) {
            // Header Row: source badge, like/recommendation badge, age + item number
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left group takes all the width except what the index label needs, so the
                // index label is never pushed off the card.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp))
                            .background(current.colors.secondary.copy(alpha = 0.2f))
                            .border(0.5.dp, current.colors.secondary.copy(alpha = 0.5f), RoundedCornerShape(3.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    ) {
                        // A blank source name falls back to "TECH". Long names are cut to one line
                        // with an ellipsis.
                        Text(
                            text = article.sourceName.takeIf { it.isNotBlank() } ?: "TECH",
                            color = current.colors.secondary,
                            fontSize = if (isLarge) 10.sp else 9.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    // Liked takes priority over a high score, so at most one badge is shown.
                    if (article.isLiked) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(current.colors.primary.copy(alpha = 0.25f))
                                .border(0.5.dp, current.colors.primary, RoundedCornerShape(3.dp))
                                .padding(horizontal = 5.dp, vertical = 1.dp)
                        ) {
                            Text(
                                text = "\u287a LIKED",
                                color = current.colors.primary,
                                fontSize = if (isLarge) 9.5.sp else 8.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    } else if (article.score > 30) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(current.colors.primary.copy(alpha = 0.15f))
                                .border(0.5.dp, current.colors.primary.copy(alpha = 0.5f), RoundedCornerShape(3.dp))
                                .padding(horizontal = 5.dp, vertical = 1.dp)
                        ) {
                            Text(
                                text = "\u287a FOR YOU",
                                color = current.colors.primary,
                                fontSize = if (isLarge) 9.5.sp else 8.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }

                    // The age is shown only when it is not blank, which avoids a dot with nothing
                    // after it.
                    if (article.timeAgo.isNotBlank()) {
                        Text(
                            text = "\u00b7 ${article.timeAgo}",
                            color = current.colors.onSurfaceMuted,
                            fontSize = if (isLarge) 10.sp else 9.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }

                // The index starts at 0 and is the position passed in by the caller, not an
                // article field. It is highlighted only on a selected card.
                Text(
                    text = "#$index",
                    color = if (isSelected) current.colors.primary else current.colors.onSurfaceMuted.copy(alpha = 0.5f),
                    fontSize = if (isLarge) 10.sp else 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }

            Spacer(modifier = Modifier.height(6.dp))

            // Body Row: optional thumbnail + title and description
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A null or blank image URL leaves out the thumbnail, and the text column then
                // takes the full row.
                if (!article.imageUrl.isNullOrBlank()) {
                    // The thumbnail is 96 by 74dp in the large style and 86 by 66dp otherwise.
                    AsyncNewsThumbnail(
                        article.imageUrl,
                        Modifier.size(
                            if (isLarge) 96.dp else 86.dp,
                            if (isLarge) 74.dp else 66.dp
                        )
                    )
                }

                // The weight gives the text all the width the thumbnail leaves, so long titles
                // wrap instead of pushing the thumbnail out.
                Column(modifier = Modifier.weight(1f)) {
                    // Article Title
                    Text(
                        text = article.title,
                        color = if (isSelected) current.colors.onSurface else current.colors.onSurface.copy(alpha = 0.85f),
                        fontSize = if (isLarge) 12.5.sp else 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = if (isLarge) 16.5.sp else 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )

                    // Optional Description/Snippet
                    if (article.description.isNotBlank()) {
                        // Like the title, the summary is limited to two lines and cut with an
                        // ellipsis.
                        Text(
                            text = article.description,
                            color = current.colors.onSurfaceMuted,
                            fontSize = if (isLarge) 10.5.sp else 9.5.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = if (isLarge) 14.5.sp else 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            modifier = Modifier.padding(top = 3.dp)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            // Footer Row: Host domain + Action buttons (Like, Hide, Read)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left Side: Host name
                Text(
                    text = hostName,
                    color = current.colors.onSurfaceMuted.copy(alpha = 0.7f),
                    fontSize = if (isLarge) 9.5.sp else 8.5.sp,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f)
                )

                // Each button has its own clickable, and a tap on one is handled by that button
                // rather than by the card's handler. Tapping Like or Hide does not open the
                // article.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Action Button 1: Like
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                if (article.isLiked) current.colors.primary.copy(alpha = 0.25f)
                                else current.colors.surfaceVariant.copy(alpha = 0.7f)
                            )
                            .border(
                                0.5.dp,
                                if (article.isLiked) current.colors.primary else current.colors.border,
                                RoundedCornerShape(3.dp)
                            )
                            .clickable { onLike() }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // Like calls onLike in both states. The caller decides whether a second
                        // tap clears the like, and this card only shows the resulting isLiked.
                        Text(
                            text = if (article.isLiked) "\u2884 LIKED" else "\u2884 LIKE",
                            color = if (article.isLiked) current.colors.primary else current.colors.onSurfaceMuted,
                            fontSize = if (isLarge) 9.5.sp else 8.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }

                    // Action Button 2: Hide / Dislike
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp))
                            .background(current.colors.surfaceVariant.copy(alpha = 0.7f))
                            .border(0.5.dp, current.colors.border, RoundedCornerShape(3.dp))
                            .clickable { onHide() }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // Hide calls onHide, which the carousel connects to its dislike callback.
                        // Whether the card disappears depends on the list the caller passes back.
                        Text(
                            text = "\u2871 HIDE",
                            color = current.colors.error.copy(alpha = 0.85f),
                            fontSize = if (isLarge) 9.5.sp else 8.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }

                    // Action Button 3: Read
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                if (isSelected) current.colors.primary.copy(alpha = 0.15f)
                                else current.colors.surfaceVariant.copy(alpha = 0.5f)
                            )
                            .border(
                                0.5.dp,
                                if (isSelected) current.colors.primary else current.colors.border,
                                RoundedCornerShape(3.dp)
                            )
                            .clickable { onClick() }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // Read calls the same onClick as a tap anywhere else on the card, so it is
                        // a visible second way to open the article.
                        Text(
                            text = "READ \u2197",
                            color = if (isSelected) current.colors.primary else current.colors.secondary,
                            fontSize = if (isLarge) 9.5.sp else 8.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }
}
