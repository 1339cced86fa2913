/*
 * Shows a modal feed picker that merges caller-supplied feeds with the curated list, filters them
 * by free-text search, pins a fixed aggregate card at the top and offers an inline form for adding
 * a custom RSS/Atom URL. The caller owns every feed choice. currentFeedUrl and mixedFeedUrls only
 * drive highlighting, and taps are reported through onFeedSelected, onToggleMixedFeed and
 * onAddCustomFeed, so the display changes only after the caller passes updated values back. Search
 * text and the custom-form fields are local remembered state. Each change to them recomputes the
 * visible list or the form. The aggregate card reports its selection and then calls onDismiss,
 * while feed rows and mix toggles get their click handlers from helper objects built from the
 * callbacks and the row's feed.
 */
package org.velvador.launcher.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.velvador.launcher.model.CuratedTechFeeds
import org.velvador.launcher.model.NewsFeed
import org.velvador.launcher.theme.VelvadorTheme

/**
 * Keeps no feed list of its own beyond derived values. currentFeedUrl highlights the row whose URL
 * matches it exactly, and mixedFeedUrls marks which rows show an active mix toggle; the empty
 * default leaves nothing mixed. onToggleMixedFeed defaults to a no-op, so without it the mix
 * buttons still render but do nothing.
 */
@Composable
fun NewsFeedPickerDialog(
    currentFeedUrl: String,
    extraFeeds: List<NewsFeed> = emptyList(),
    mixedFeedUrls: Set<String> = emptySet(),
    onFeedSelected: (NewsFeed) -> Unit,
    onToggleMixedFeed: (String) -> Unit = {},
    onAddCustomFeed: (name: String, url: String) -> Unit,
    onDismiss: () -> Unit
) {
    val theme = VelvadorTheme.current
    // Local UI state is held with remember rather than rememberSaveable. The search text and a
    // half-typed custom feed survive recomposition but reset when the dialog leaves composition or
    // the activity is recreated.
    var searchQuery by remember { mutableStateOf("") }
    var showCustomInput by remember { mutableStateOf(false) }
    var customName by remember { mutableStateOf("") }
    var customUrl by remember { mutableStateOf("") }
    // Null means no error line is shown. Only a failed save sets it and only a successful save
    // clears it, so editing the fields leaves an old message in place.
    var customError by remember { mutableStateOf<String?>(null) }

    // Caller feeds are placed ahead of the curated ones, so custom entries list first. Keyed on
    // extraFeeds, the concatenation is rebuilt only when the caller passes a list that is not
    // equal to the previous one.
    val allAvailableFeeds = remember(extraFeeds) { extraFeeds + CuratedTechFeeds.allFeeds }
    // Recomputed whenever the query or the source list changes. A blank query, including one made
    // only of spaces, returns the whole list unfiltered.
    val filteredFeeds = remember(searchQuery, allAvailableFeeds) {
        if (searchQuery.isBlank()) allAvailableFeeds
        else {
            // Trimming and lowercasing make the match case-insensitive and ignore stray spaces.
            // Typing "  AI " searches for "ai", which also matches any name, category, description
            // or URL containing those letters inside a longer word, such as "mail".
            val query = searchQuery.trim().lowercase()
            allAvailableFeeds.filter { feed ->
                feed.name.lowercase().contains(query) ||
                feed.category.lowercase().contains(query) ||
                feed.description.lowercase().contains(query) ||
                feed.url.lowercase().contains(query)
            }
        }
    }

    // Tapping outside the dialog or pressing back calls onDismiss through onDismissRequest, and
    // the caller must stop showing the dialog for it to close.
    Dialog(onDismissRequest = onDismiss) {
        // The width and height fractions are taken from the dialog window's constraints. Clip
        // comes before background so the fill follows the rounded corners, and the border reuses
        // the same shape. Padding comes last so the content sits inside the border.
        Column(
            modifier = Modifier
                .dismissOnHomeOrEscape(onDismiss)
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .background(theme.colors.surface.copy(alpha = 0.98f))
                .border(
                    theme.style.borderWidthDp.dp, 
                    theme.colors.primary, 
                    RoundedCornerShape(theme.style.cornerRadiusDp.dp)
                )
                .padding(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Select Feed",
                    color = theme.colors.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // clickable comes before padding, so the padded area around the glyph also
                // receives taps.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.colors.surfaceVariant)
                        .clickable { onDismiss() }
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text(
                        "✕",
                        color = theme.colors.error,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            Text(
                "Curated RSS/Atom + Custom feeds",
                color = theme.colors.onSurfaceMuted,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp)
            )

            // Search Field
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(theme.colors.surfaceVariant.copy(alpha = 0.7f))
                    .border(0.5.dp, theme.colors.border, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("\u282a ", color = theme.colors.primary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                // Every keystroke updates searchQuery, which reruns the filter above on the next
                // composition.
                BasicTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    textStyle = TextStyle(
                        color = theme.colors.onSurface,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    ),
                    cursorBrush = SolidColor(theme.colors.primary),
                    decorationBox = { innerTextField ->
                        Box {
                            // The placeholder sits under innerTextField in the same Box and is
                            // drawn only while the query is empty. Its count is the size of the
                            // full list, not of the filtered one.
                            if (searchQuery.isEmpty()) {
                                Text(
                                    "Search by name, category or URL (${allAvailableFeeds.size} feeds)...",
                                    color = theme.colors.onSurfaceMuted,
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                            innerTextField()
                        }
                    }
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Custom RSS/Atom input toggle button
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (showCustomInput) theme.colors.primary.copy(alpha = 0.15f) else theme.colors.surfaceVariant.copy(alpha = 0.5f))
                    .border(
                        0.5.dp, 
                        if (showCustomInput) theme.colors.primary else theme.colors.border, 
                        RoundedCornerShape(4.dp)
                    )
                    .clickable { showCustomInput = !showCustomInput }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Label and colour switch with showCustomInput. The toggle only flips visibility,
                // so hiding the form keeps the name and URL typed so far, and reopening shows them
                // again.
                Text(
                    if (showCustomInput) "▼ Hide Custom Feed Input" else "+ Add Custom RSS/Atom URL",
                    color = if (showCustomInput) theme.colors.primary else theme.colors.secondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }

            // Custom input form inputs
            if (showCustomInput) {
                // Shown only while expanded. Because it lives in the dialog's main Column, it
                // takes height ahead of the list, and the weighted LazyColumn below shrinks to
                // make room.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.colors.surfaceVariant.copy(alpha = 0.3f))
                        .border(0.5.dp, theme.colors.border, RoundedCornerShape(4.dp))
                        .padding(8.dp)
                ) {
                    Text("FEED NAME:", color = theme.colors.onSurfaceMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                    // The name is stored as typed, untrimmed. A blank value is replaced only at
                    // save time.
                    BasicTextField(
                        value = customName,
                        onValueChange = { customName = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(theme.colors.surfaceVariant, RoundedCornerShape(4.dp))
                            .padding(6.dp),
                        singleLine = true,
                        textStyle = TextStyle(color = theme.colors.onSurface, fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                        cursorBrush = SolidColor(theme.colors.primary)
                    )

                    Text("FEED URL (RSS/Atom):", color = theme.colors.onSurfaceMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                    // The URL is stored as typed, and trimming happens only when SAVE FEED is
                    // tapped.
                    BasicTextField(
                        value = customUrl,
                        onValueChange = { customUrl = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(theme.colors.surfaceVariant, RoundedCornerShape(4.dp))
                            .padding(6.dp),
                        singleLine = true,
                        textStyle = TextStyle(color = theme.colors.onSurface, fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                        cursorBrush = SolidColor(theme.colors.primary)
                    )

                    // The error line appears only while customError is non-null, between the URL
                    // field and the save button.
                    customError?.let {
                        Text(it, color = theme.colors.error, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(bottom = 4.dp))
                    }

                    // align(Alignment.End) places the save button at the right edge of the form
                    // Column.
                    Box(
                        modifier = Modifier
                            .align(Alignment.End)
                            .clip(RoundedCornerShape(4.dp))
                            .background(theme.colors.primary)
                            .clickable {
                                // Trimming stops leading or trailing spaces pasted with a URL from
                                // failing the check or reaching the caller.
                                val trimmedUrl = customUrl.trim()
                                if (trimmedUrl.startsWith("http") && !Uri.parse(trimmedUrl).host.isNullOrBlank()) {
                                    // A blank name, including spaces only, becomes "Custom Feed".
                                    // The dialog does not add the feed to any list itself, so the
                                    // feed appears here only if the caller passes it back through
                                    // extraFeeds.
                                    onAddCustomFeed(customName.ifBlank { "Custom Feed" }, trimmedUrl)
                                    // After a successful save the form collapses and all fields
                                    // and the error reset, so the next opening starts empty.
                                    showCustomInput = false
                                    customName = ""
                                    customUrl = ""
                                    customError = null
                                } else {
                                    // The fields are left untouched and the form stays open, so
                                    // the user can correct the URL in place.
                                    customError = "Enter valid http/https URL"
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        Text("SAVE FEED", color = theme.colors.surface, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // weight(1f) gives the list whatever height remains after the header, search field and
            // custom form. The list therefore scrolls inside the dialog instead of making it
            // taller.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // A fixed key keeps this card's identity stable when the filtered rows change. It
                // must not equal any feed URL, because keys within one lazy list must be distinct.
                item(key = "curated_mix_card") {
                    // The mix feed's URL in currentFeedUrl marks the aggregate as the active
                    // feed. This card sits outside filteredFeeds, so searching never hides it.
                    val isMixedFeedActive = currentFeedUrl == CuratedTechFeeds.curatedMixFeed.url
                    val mixedBg = if (isMixedFeedActive) theme.colors.primary.copy(alpha = 0.25f) else theme.colors.surfaceVariant.copy(alpha = 0.35f)
                    val mixedBorder = if (isMixedFeedActive) theme.colors.primary else theme.colors.border

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(4.dp))
                            .background(mixedBg)
                            .border(0.5.dp, mixedBorder, RoundedCornerShape(4.dp))
                            .clickable {
                                // The card reports the aggregate feed first and then closes the
                                // dialog itself, so the caller sees the selection before the
                                // dismiss.
                                onFeedSelected(CuratedTechFeeds.curatedMixFeed)
                                onDismiss()
                            }
                            .padding(8.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (isMixedFeedActive) {
                                    Text("✓ ", color = theme.colors.primary, fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                                }
                                Text(
                                    text = "CURATED MIX (DEFAULT)",
                                    color = if (isMixedFeedActive) theme.colors.primary else theme.colors.onSurface,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                            // The badge colour comes from the accent lookup for the aggregate's
                            // category, used at 15% alpha for the fill. The label stays "System"
                            // whatever that category is.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(CuratedTechFeeds.getAccentColor(CuratedTechFeeds.curatedMixFeed.category, theme).copy(alpha = 0.15f))
                                    .padding(horizontal = 4.dp, vertical = 1.dp)
                            ) {
                                Text(
                                    text = "System",
                                    color = CuratedTechFeeds.getAccentColor(CuratedTechFeeds.curatedMixFeed.category, theme),
                                    fontSize = 8.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                        // The aggregate description is fixed text and does not come from
                        // curatedMixFeed.
                        Text(
                            text = "Merges site, blog and top trending AI articles.",
                            color = if (isMixedFeedActive) theme.colors.onSurface else theme.colors.onSurfaceMuted,
                            fontSize = 9.5.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(top = 2.dp),
                            maxLines = 2
                        )
                        Text(
                            text = "AGGREGATOR",
                            color = if (isMixedFeedActive) theme.colors.primary else theme.colors.onSurfaceMuted,
                            fontSize = 8.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(top = 3.dp)
                        )
                    }
                }

                // Rows are keyed by URL, so every URL in the combined list must be unique, since
                // Compose rejects duplicate keys in one lazy list.
                items(filteredFeeds, key = { it.url }) { feed ->
                    val isSelected = feed.url == currentFeedUrl
                    // Membership in mixedFeedUrls is independent of selection, so a row can be
                    // selected, mixed, both or neither.
                    val isMixed = feed.url in mixedFeedUrls
                    val bg = if (isSelected) theme.colors.primary.copy(alpha = 0.25f) else theme.colors.surfaceVariant.copy(alpha = 0.35f)
                    val border = if (isSelected) theme.colors.primary else theme.colors.border
                    // Each category maps to one accent, used for the badge text and, at 15% alpha,
                    // for its fill.
                    val accentColor = CuratedTechFeeds.getAccentColor(feed.category, theme)

                    // The click handler is built from onFeedSelected, this row's feed and
                    // onDismiss. The card itself only styles the selected state, matched by URL.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(4.dp))
                            .background(bg)
                            .border(0.5.dp, border, RoundedCornerShape(4.dp))
                            .clickable(onClick = FeedSelectAndDismiss(onFeedSelected, feed, onDismiss))
                            .padding(8.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) on this Row plus weight(1f, fill = false) on the name let
                            // a long name shrink to one line and leave room for the category
                            // badge, while a short name takes only the width it needs.
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                                if (isSelected) {
                                    Text("✓ ", color = theme.colors.primary, fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                                }
                                Text(
                                    text = feed.name,
                                    color = if (isSelected) theme.colors.primary else theme.colors.onSurface,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 1,
                                    modifier = Modifier.weight(1f, fill = false)
                                )
                            }
                            Spacer(modifier = Modifier.width(6.dp))
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(accentColor.copy(alpha = 0.15f))
                                    .padding(horizontal = 4.dp, vertical = 1.dp)
                            ) {
                                Text(
                                    text = feed.category,
                                    color = accentColor,
                                    fontSize = 8.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }

                        // Capped at two lines so long descriptions keep rows compact and the
                        // scroll length predictable.
                        Text(
                            text = feed.description,
                            color = if (isSelected) theme.colors.onSurface else theme.colors.onSurfaceMuted,
                            fontSize = 9.5.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(top = 2.dp),
                            maxLines = 2
                        )

                        Text(
                            text = feed.url,
                            color = if (isSelected) theme.colors.primary else theme.colors.onSurfaceMuted,
                            fontSize = 8.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(top = 3.dp),
                            maxLines = 1
                        )

                        // Mix this feed toggle
                        Spacer(modifier = Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val toggleColor = if (isMixed) theme.colors.primary else theme.colors.onSurfaceMuted
                            // This Box has its own clickable nested inside the card's. The inner
                            // handler takes the tap, so pressing it toggles mixing without also
                            // selecting the row.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(if (isMixed) theme.colors.primary.copy(alpha = 0.15f) else theme.colors.surfaceVariant)
                                    .border(0.5.dp, toggleColor, RoundedCornerShape(3.dp))
                                    .clickable(onClick = MixedFeedToggleAction(onToggleMixedFeed, feed))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = if (isMixed) "✓ " else "+ ",
                                        color = toggleColor,
                                        fontSize = 9.sp,
                                        fontFamily = FontFamily.Monospace,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The count is the size of the whole mixedFeedUrls set, so
                                    // every row shows the same number, including URLs hidden by
                                    // the search. It changes only when the caller passes an
                                    // updated set.
                                    Text(
                                        text = "MIX FEED (${mixedFeedUrls.size} selected)",
                                        color = toggleColor,
                                        fontSize = 8.5.sp,
                                        fontFamily = FontFamily.Monospace,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
