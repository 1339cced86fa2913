/*
 * Draws a rounded card inside a lazy-list item that shows the active news feed and a row of
 * quick-select buttons for a few preset feeds. The current feed's name and URL come in through the
 * constructor, and the class keeps no state of its own. Highlighting therefore changes only when
 * the caller builds a new instance with new values after onSelectNewsFeed fires. Presets are
 * rebuilt from CuratedTechFeeds on every composition and matched to the selection by URL.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.velvador.launcher.model.CuratedTechFeeds
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * onSelectNewsFeed receives the URL first and the name second.
 */
class NewsFeedItemContent(
    private val theme: VelvadorThemeDefinition,
    private val selectedNewsFeedName: String,
    private val selectedNewsFeedUrl: String,
    private val onSelectNewsFeed: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Clip comes before background and border uses the same 4dp shape, so the translucent fill
        // stays inside the rounded outline.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .background(theme.colors.surface.copy(alpha = 0.6f))
                .border(0.5.dp, theme.colors.border, RoundedCornerShape(4.dp))
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Shows the name exactly as passed in, even when it matches none of the presets below.
            Text(
                text = "ACTIVE FEED: $selectedNewsFeedName",
                color = theme.colors.primary,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = "Quick Select Feed:",
                color = theme.colors.onSurfaceMuted,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace
            )

            // Quick selection buttons for preset feeds
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Up to 4 presets, duplicates by URL removed
                val presets = listOf(
                    CuratedTechFeeds.curatedMixFeed,
                    CuratedTechFeeds.allFeeds.find { it.name.contains("Manly") } ?: CuratedTechFeeds.defaultFeed,
                    CuratedTechFeeds.allFeeds.find { it.name.contains("ABC News (Top") } ?: CuratedTechFeeds.defaultFeed,
                    CuratedTechFeeds.defaultFeed
                ).distinctBy { it.url }

                // Each failed name search falls back to defaultFeed, and distinctBy keeps only the
                // first entry per URL. If neither search hits, the list is curated mix, default,
                // default, default, which collapses to two buttons, or one if both share a URL.
                // Selection is tested by URL, so a renamed feed with the same URL still
                // highlights.
                presets.forEach { preset ->
                    val isSelected = preset.url == selectedNewsFeedUrl
                    // weight(1f) splits the row equally among however many presets survive, giving
                    // each a third of the width when three remain. clickable precedes padding, so
                    // the padded area is tappable too.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                if (isSelected) theme.colors.primary
                                else theme.colors.surfaceVariant
                            )
                            .clickable { onSelectNewsFeed(preset.url, preset.name) }
                            .padding(vertical = 4.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // A name without spaces is shown whole. Text color swaps to surface when
                        // the box is filled with primary.
                        Text(
                            text = preset.name.split(" ").first(), // first word of the feed name
                            color = if (isSelected) theme.colors.surface else theme.colors.onSurface,
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }
}
