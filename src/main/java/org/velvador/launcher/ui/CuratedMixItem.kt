/*
 * Draws one tappable row in a lazy list for the curated mix feed, with a title, a badge counting
 * the URLs in mixedFeedUrls, a one-line description and an active marker. The isActive flag drives
 * the background, the border width and colour, the title colour and whether the marker appears at
 * all. Tapping the row passes CuratedTechFeeds.curatedMixFeed to onFeedSelected and then calls
 * onDismiss.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.CuratedTechFeeds
import org.velvador.launcher.model.NewsFeed
import org.velvador.launcher.theme.VelvadorThemeDefinition

@Composable
internal fun CuratedMixItem(
    scope: LazyItemScope,
    currentFeedUrl: String,
    theme: VelvadorThemeDefinition,
    onFeedSelected: (NewsFeed) -> Unit,
    onDismiss: () -> Unit,
    mixedFeedUrls: Set<String>
) {
    // Either value counts as active, so the row is highlighted whether the current feed holds the
    // mix feed's url or the literal "curated_mix" key.
    val isActive = currentFeedUrl == CuratedTechFeeds.curatedMixFeed.url || 
                   currentFeedUrl == "curated_mix"
    val colors = theme.colors

    // Modifier order matters here. The clip comes before the background so the fill follows the
    // rounded corners. The clickable comes before the padding so taps anywhere in the 52dp row
    // register, padding included.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (isActive) colors.primary.copy(alpha = 0.25f) else colors.secondary.copy(alpha = 0.12f))
            .border(
                width = if (isActive) 1.5.dp else 0.5.dp,
                color = if (isActive) colors.primary else colors.secondary,
                shape = RoundedCornerShape(6.dp)
            )
            .clickable {
                // The selection callback runs before onDismiss, in the same order
                // FeedSelectAndDismiss uses.
                onFeedSelected(CuratedTechFeeds.curatedMixFeed)
                onDismiss()
            }
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        // weight(1f) gives this column all the width left after the optional ACTIVE marker, so the
        // marker always keeps its space at the end.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f).padding(end = 6.dp)
        ) {
            // Title and feed count badge
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // With fill = false the title takes only the width it needs, and it ellipsizes
                // only when the badge would otherwise be squeezed.
                Text(
                    text = "Curated News",
                    color = if (isActive) colors.primary else colors.secondary,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                
                // Count badge of feeds in mixed list
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(colors.primary.copy(alpha = 0.2f))
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                ) {
                    // The count is the set's size, so each URL counts once, and an empty set shows
                    // "0 FEEDS".
                    Text(
                        text = "${mixedFeedUrls.size} FEEDS",
                        color = colors.primary,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                    )
                }
            }
            
            Text(
                text = "Intelligently mixes top articles with like/dislike recommendations",
                color = colors.onSurfaceMuted,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 1.dp)
            )
        }

        // The marker is composed only when active, so an inactive row gives the text column the
        // full width.
        if (isActive) {
            Text(
                text = "✔ ACTIVE",
                color = colors.primary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                modifier = Modifier.padding(start = 6.dp)
            )
        }
    }
}
