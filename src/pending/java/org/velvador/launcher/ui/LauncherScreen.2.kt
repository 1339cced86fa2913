package org.velvador.launcher.ui

import android.content.res.Configuration
import android.os.Build
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.ContactInfo
import org.velvador.launcher.model.SearchItem
import org.velvador.launcher.model.SmsDraft
import org.velvador.launcher.theme.VelvadorTheme
import org.velvador.launcher.theme.VelvadorThemeDefinition

// Inline autocomplete box: a list of search results with an optional SMS draft panel above it.
@Composable
fun InlineAutocompleteBox(
    searchItems: List<SearchItem>,
    selectedIndex: Int = 0,
    draft: SmsDraft? = null,
    showDraft: Boolean = false,
    showHints: Boolean = true,
    onDismiss: () -> Unit = {},
    onAppClick: (AppInfo) -> Unit,
    onContactClick: (ContactInfo) -> Unit = {},
    onContactPick: (ContactInfo) -> Unit = {},
    onDraftTextChange: (String) -> Unit = {},
    onSmsDraftChange: (SmsDraft) -> Unit = {},
    onSmsSend: (SmsDraft) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val theme = VelvadorTheme.current
    val listState = rememberLazyListState()
    val configuration = LocalConfiguration.current
    // A hardware keyboard counts as present for a QWERTY configuration, Q/A keys or a Titan device
    val hasHardwareKeyboard = remember(configuration) {
        configuration.keyboard == Configuration.KEYBOARD_QWERTY ||
        KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_Q) ||
        KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_A) ||
        Build.MODEL.contains("Titan", ignoreCase = true)
    }

    // Keyed only on selectedIndex, so a new list with the same index does not scroll again. The
    // range check skips scrolling when the index falls outside the current items, as with an empty
    // list or a negative index.
    LaunchedEffect(selectedIndex) {
        if (selectedIndex in searchItems.indices) {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    // The outer padding acts as a margin outside the rounded surface. The clip comes before the
    // background so the fill follows the corners, and the last padding sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
            .background(theme.colors.surface.copy(alpha = 0.96f))
            .border(
                1.dp,
                theme.colors.primary.copy(alpha = 0.6f),
                RoundedCornerShape(theme.style.cornerRadiusDp.dp)
            )
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {

        // SMS Preview / Compose UI overlay
        if (showDraft && draft != null && !draft.isReadyToSend) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(4.dp))
                    .background(theme.colors.surfaceVariant.copy(alpha = 0.6f))
                    .clickable { onSmsSend(draft) }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(18.dp).clip(RoundedCornerShape(3.dp)).background(theme.colors.primary.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                        Text(text = "⠵", color = theme.colors.primary, fontSize = 10.sp)
                    }
                    Column {
                        // A blank phone number shows the placeholder in place of an empty pair of
                        // parentheses.
                        Text(
                            text = "SMS ${draft.recipientName} (${draft.phoneNumber.ifBlank { "select contact below" }})",
                            color = theme.colors.primary, fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = "Type message: sms ${draft.recipientName} <message>",
                            color = theme.colors.onSurfaceMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Text(text = "[Compose]", color = theme.colors.secondary, fontSize = 9.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            }
        }

        // The list is capped at 220dp and scrolls past that, which is why listState drives the
        // scroll to the selected row.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The index is the position in searchItems, so selectedIndex must count over this same
            // list. SMS rows and pinned actions never receive a selected flag.
            itemsIndexed(searchItems) { index, item ->
                when (item) {
                    is SearchItem.IncompleteSms -> {
                        // Picking a recipient keeps the existing draft but replaces its raw query
                        // and marks it as scanning.
                        InlineSmsRow(
                            incomplete = item,
                            theme = theme,
                            onSelectRecipient = { raw ->
                                onSmsDraftChange(item.draft.copy(rawQuery = raw, isScanning = true))
                            },
                            onUpdateDraftText = onDraftTextChange
                        )
                    }

                    is SearchItem.CompleteSms -> {
                        // The recipient is rebuilt from the text before the first space in
                        // item.value, or the whole value when there is no space.
                        InlineSmsRow(
                            completed = item,
                            theme = theme,
                            onEditRecipient = { raw ->
                                val recipientName = item.value.substringBefore(" ")
                                onSmsDraftChange(SmsDraft(rawQuery = recipientName, phoneNumber = "null", isScanning = true))
                            },
                            onSend = { onSmsSend(item.draft) }
                        )
                    }

                    is SearchItem.PinnedAction -> {
                        // Pinned actions run onExecute directly and are never drawn as selected.
                        InlineActionRow(action = item, theme = theme, onClick = item.onExecute)
                    }

                    is SearchItem.FolderItem -> {
                        // A folder tap goes out as a contact pick, with the folder's value as the
                        // name and an empty phone number.
                        InlineFolderRow(
                            action = item,
                            theme = theme,
                            selected = index == selectedIndex,
                            hasHardwareKeyboard = hasHardwareKeyboard,
                            onClick = {
                                onContactPick(
                                    ContactInfo(
                                        name = item.value,
                                        phoneNumber = ""
                                    )
                                )
                            }
                        )
                    }
                    is SearchItem.Contact -> {
                        InlineContactRow(
                            item = item,
                            theme = theme,
                            selected = index == selectedIndex,
                            hasHardwareKeyboard = hasHardwareKeyboard,
                            onClick = { onContactClick(item.contact) }
                        )
                    }
                    is SearchItem.App -> {
                        InlineAppRow(
                            item = item,
                            theme = theme,
                            selected = index == selectedIndex,
                            hasHardwareKeyboard = hasHardwareKeyboard,
                            onClick = { onAppClick(item.appInfo) }
                        )
                    }
                    is SearchItem.ActionItem -> {
                        InlineActionRow(
                            action = item,
                            theme = theme,
                            selected = index == selectedIndex,
                            hasHardwareKeyboard = hasHardwareKeyboard,
                            onClick = {
                                when (item.type) {
                                    ActionType.COMPOSE_SMS -> {
                                        // A COMPOSE_SMS action picks a contact by name instead of
                                        // executing, and a null value becomes an empty name. Every
                                        // other action type runs its own onExecute.
                                        onContactPick(ContactInfo(name = item.value ?: "", phoneNumber = ""))
                                    }
                                    else -> item.onExecute()
                                }
                            }
                        )
                    }
                }
            }
            // This row depends only on there being no Contact items, so it can also appear beneath
            // app or action rows. It is appended after them and tapping it dismisses.
            if (!showHints && searchItems.none { it is SearchItem.Contact }) {
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDismiss() }
                            .padding(15.dp, 25.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("No results.", color = theme.colors.primary, fontSize = 14.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium)
                        Text("(close)", color = theme.colors.onSurfaceMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}

/**
 * One app result row, highlighted when selected, with Enter hints shown only when a hardware
 * keyboard is present.
 */
@Composable
private fun InlineAppRow(
    item: SearchItem.App,
    theme: VelvadorThemeDefinition,
    selected: Boolean,
    hasHardwareKeyboard: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(3.dp))
            .background(
                if (selected) theme.colors.primary.copy(alpha = 0.20f) else Color.Transparent
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(theme.colors.primary.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "◻",
                color = if (selected) theme.colors.primary else theme.colors.onSurfaceMuted,
                fontSize = 12.sp
            )
        }

        // The weight lets the name take the remaining width and end in an ellipsis, so the hint at
        // the end stays visible.
        Text(
            text = item.appInfo.displayName,
            color = if (selected) theme.colors.primary else theme.colors.onSurface,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis
        )

        // Without a hardware keyboard no hint is drawn. The selected row shows "[↵ run]" and the
        // others show a dimmed arrow.
        if (hasHardwareKeyboard) {
            if (selected) {
                Text(
                    text = "[↵ run]",
                    color = theme.colors.primary,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Text(
                    text = "↵",
                    color = theme.colors.onSurfaceMuted.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
