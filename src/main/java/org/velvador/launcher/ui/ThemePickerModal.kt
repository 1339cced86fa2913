/*
 * Shows the theme picker as a dialog with five tabs over one scrolling list, and passes the user's
 * choices to callbacks supplied by the caller. ThemePickerModal keeps the picker's own choices in
 * remembered state: the open tab, the catalogue variants, the wordmark and auto-wallpaper toggles,
 * and the typed URL, endpoint and token. On each recomposition it rebuilds the list's items from
 * the open tab. The WALLS tab's items come from wallpapersTab, which gets that state as
 * MutableState so its chips and fields can write back to it. PickerHeader, PickerChip,
 * PickerButton and PickerField draw the small controls, taking their colours from the current
 * theme.
 */
package org.velvador.launcher.ui

import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.util.Locale
import org.velvador.launcher.model.ClockStyle
import org.velvador.launcher.model.WallpaperScaleMode
import org.velvador.launcher.service.MatchedWallpaper
import org.velvador.launcher.theme.InstalledIconPack
import org.velvador.launcher.theme.Velvador100ThemesRepository
import org.velvador.launcher.theme.VelvadorTheme
import org.velvador.launcher.theme.VelvadorThemeDefinition
import org.velvador.launcher.theme.VelvadorThemes

/**
 * Theme picker: THEMES (built-in and saved custom themes, random Paletty roll), HUB (the catalogue
 * themes, with their wallpapers), WALLS (solid, curated, colour-matched, theme art, URL or local
 * image, fit/fill), ICONS (icon packs) and CLOCK (clock style). Tabs 0-2 are the ones the
 * commands open.
 */
@Composable
fun ThemePickerModal(
    activeTheme: VelvadorThemeDefinition,
    initialTabIndex: Int,
    clockStyle: ClockStyle,
    onClockStyleSelected: (ClockStyle) -> Unit,
    selectedIconPack: String,
    installedIconPacks: List<InstalledIconPack>,
    wallpaperScaleMode: WallpaperScaleMode,
    onIconPackSelected: (String) -> Unit,
    onToggleWallpaperScale: () -> Unit,
    onThemeSelected: (VelvadorThemeDefinition, Boolean) -> Unit,
    customThemes: List<VelvadorThemeDefinition>,
    onFetchRandomTheme: () -> Unit,
    onDeleteCustomTheme: (String) -> Unit,
    matchedWallpapers: List<MatchedWallpaper>,
    isSearchingWallpapers: Boolean,
    wallpaperSearchError: String?,
    activeCategoryFilter: String?,
    activeTolerance: Float,
    activeMetric: String,
    savedApiEndpoint: String,
    savedApiToken: String,
    onSaveApiConfig: (String, String) -> Unit,
    onSearchWallpapers: (String?, Float, String) -> Unit,
    onApplyThemeWallpaper: (VelvadorThemeDefinition) -> Unit,
    onLoadWallpaperUrl: (String, String) -> Unit,
    onLoadWallpaperUri: (Uri) -> Unit,
    onApplySolidColor: (Int, String) -> Unit,
    onDismiss: () -> Unit
) {
    val theme = VelvadorTheme.current
    val context = LocalContext.current
    val tabs = listOf("THEMES", "HUB", "WALLS", "ICONS", "CLOCK")
    // The start tab is clamped to the five tabs, so an initialTabIndex of 7 opens CLOCK (4) and -1
    // opens THEMES (0). The clamp is only applied on first composition, so a later change to
    // initialTabIndex does not move the open tab.
    val tab = remember { mutableIntStateOf(initialTabIndex.coerceIn(0, tabs.lastIndex)) }
    // Both variant filters start at "dark" and change only through the variant chips. The HUB tab
    // and the THEME ART section each keep their own filter.
    val hubVariant = remember { mutableStateOf("dark") }
    val wallVariant = remember { mutableStateOf("dark") }
    val useWordmark = remember { mutableStateOf(false) }
    val autoDownloadWallpaper = remember { mutableStateOf(true) }
    val wallpaperUrl = remember { mutableStateOf("") }
    // The endpoint and token fields are seeded once from the saved values and then hold the user's
    // edits. This state lives in the modal rather than in a list item, so switching tabs keeps the
    // edits until SAVE API CONFIG hands them on or the dialog closes.
    val apiEndpoint = remember { mutableStateOf(savedApiEndpoint) }
    val apiToken = remember { mutableStateOf(savedApiToken) }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(onLoadWallpaperUri)
    }
    // The repository is looked up once and reused across recompositions. Its variant lists are
    // read again on every recomposition, for both the HUB tab and the THEME ART section.
    val catalogue = remember { Velvador100ThemesRepository.getInstance(context) }
    // The active theme's own wallpapers are the curated ones.
    val curated = remember(activeTheme) {
        // Names are numbered from 1, so a theme called Dusk with two wallpaper URLs yields "Dusk
        // #1" and "Dusk #2". The list is rebuilt only when activeTheme changes.
        activeTheme.wallpapers.mapIndexed { i, url ->
            CuratedWallpaper("${activeTheme.name} #${i + 1}", activeTheme.variant, url, activeTheme.motif)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        // The order of the modifiers matters: clipping before the background rounds the surface's
        // corners, and padding comes last so the content sits inside the border.
        Column(
            modifier = Modifier
                .dismissOnHomeOrEscape(onDismiss)
                .fillMaxWidth(0.98f)
                .fillMaxHeight(0.9f)
                .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .background(theme.colors.surface.copy(alpha = 0.98f))
                .border(theme.style.borderWidthDp.dp, theme.colors.borderFocused, RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .padding(12.dp)
        ) {
            // The title takes the row's leftover width and ellipsizes, so the close button always
            // keeps its full size.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(":: THEME // ${activeTheme.name}", color = theme.colors.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text("[✕]", color = theme.colors.error, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.clickable { onDismiss() }.padding(horizontal = 4.dp, vertical = 2.dp))
            }
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A chip writes its index into tab. This recomposes the dialog, and the when below
                // then emits a different set of list items.
                tabs.forEachIndexed { i, label -> PickerChip(label, tab.intValue == i) { tab.intValue = i } }
            }
            // weight(1f) lets the list fill the height left under the title row and the tab chips,
            // inside the 90 percent dialog height, and scroll within it.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                when (tab.intValue) {
                    0 -> {
                        item { PickerButton("⠾ ROLL RANDOM PALETTY THEME", onFetchRandomTheme) }
                        val themes = VelvadorThemes.allThemes
                        items(themes.size, ThemeItemKey({ it.id }, themes), ThemeItemContentType(ThemeNullContentType, themes)) { index ->
                            ThemeItemContent(themes, activeTheme, theme, onThemeSelected, onDismiss)(this, index)
                        }
                        // The custom themes go into the same list as the built-in ones. Lazy list
                        // keys must be unique across the whole list, so their keys are prefixed
                        // with "custom-" to keep a custom theme from clashing with a built-in
                        // theme that has the same id. The header is left out when there are no
                        // custom themes.
                        if (customThemes.isNotEmpty()) item { PickerHeader("SAVED CUSTOM THEMES") }
                        // The delete action passes only the theme's id upward.
                        items(customThemes.size, ThemeItemKey({ "custom-" + it.id }, customThemes)) { index ->
                            CustomThemeItemContent(customThemes, activeTheme, theme, { onDeleteCustomTheme(it.id) }, onThemeSelected, onDismiss)(this, index)
                        }
                    }
                    1 -> {
                        item {
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // The variant chips only change hubVariant, which causes the theme
                                // list below to be read again for that variant. The WALL chip is
                                // shown as selected while auto-download is on.
                                listOf("dark", "oled", "day").forEach { v -> PickerChip(v.uppercase(Locale.ROOT), hubVariant.value == v) { hubVariant.value = v } }
                                PickerChip("WALL ${if (autoDownloadWallpaper.value) "ON" else "OFF"}", autoDownloadWallpaper.value) {
                                    autoDownloadWallpaper.value = !autoDownloadWallpaper.value
                                }
                            }
                        }
                        val themes = catalogue.getThemesForVariant(hubVariant.value)
                        items(themes.size, WallpaperThemeItemKey({ it.id }, themes), WallpaperThemeItemContentType(WallpaperThemeNullContentType, themes)) { index ->
                            WallpaperThemeItemContent(themes, activeTheme, theme, onApplyThemeWallpaper, onThemeSelected, onDismiss, autoDownloadWallpaper)(this, index)
                        }
                    }
                    // The art themes are fetched here for the current wallVariant, so changing
                    // that chip recomposes the dialog and replaces the THEME ART items.
                    2 -> wallpapersTab(
                        theme, activeTheme, curated, matchedWallpapers, isSearchingWallpapers, wallpaperSearchError,
                        activeCategoryFilter, activeTolerance, activeMetric, catalogue.getThemesForVariant(wallVariant.value),
                        wallVariant, useWordmark, wallpaperUrl, apiEndpoint, apiToken, wallpaperScaleMode,
                        onToggleWallpaperScale, onSaveApiConfig, onSearchWallpapers, onLoadWallpaperUrl, onApplySolidColor,
                        { pickImage.launch("image/*") }
                    )
                    3 -> {
                        item {
                            // The default row's package name is empty, which hides its detail
                            // line. It is shown as selected while selectedIconPack is blank, and
                            // choosing it sends the empty string to clear the pack.
                            IconPackRowItem("Default System Icons", "", null, selectedIconPack.isBlank()) { onIconPackSelected("") }
                        }
                        items(installedIconPacks.size, IconPackItemKey({ it.packageName }, installedIconPacks), IconPackItemContentType(IconPackNullContentType, installedIconPacks)) { index ->
                            IconPackItemContent(installedIconPacks, selectedIconPack, { pack: InstalledIconPack -> onIconPackSelected(pack.packageName) })(this, index)
                        }
                    }
                    else -> items(ClockStyle.entries.size) { index ->
                        val style = ClockStyle.entries[index]
                        PickerRow(style.label, style.shortDesc, style.chipLabel, clockStyle == style) { onClockStyleSelected(style) }
                    }
                }
            }
        }
    }
}

/**
 * Adds the WALLS tab's items to the LazyColumn's scope. It is not itself composable: the item
 * bodies are composed as the list scrolls. The items appear in this order: the scale toggle, the
 * solid colours, the URL and local-image row, the curated wallpapers, the colour-matched search
 * with its results, and the theme art.
 */
private fun LazyListScope.wallpapersTab(
    theme: VelvadorThemeDefinition,
    activeTheme: VelvadorThemeDefinition,
    curated: List<CuratedWallpaper>,
    matched: List<MatchedWallpaper>,
    isSearching: Boolean,
    searchError: String?,
    category: String?,
    tolerance: Float,
    metric: String,
    artThemes: List<VelvadorThemeDefinition>,
    wallVariant: MutableState<String>,
    useWordmark: MutableState<Boolean>,
    wallpaperUrl: MutableState<String>,
    apiEndpoint: MutableState<String>,
    apiToken: MutableState<String>,
    scaleMode: WallpaperScaleMode,
    onToggleScale: () -> Unit,
    onSaveApiConfig: (String, String) -> Unit,
    onSearch: (String?, Float, String) -> Unit,
    onApplyUrl: (String, String) -> Unit,
    onApplySolid: (Int, String) -> Unit,
    onPickImage: () -> Unit
) {
    // Shows the current scale mode's name. The caller does the toggling, and the new mode arrives
    // back through scaleMode.
    item { PickerButton("SCALE: ${scaleMode.name} (tap to toggle)", onToggleScale) }
    item { with(SolidBlackWallpaperItem(onApplySolid)) { invoke() } }
    item { with(SolidCreamWallpaperItem(onApplySolid)) { invoke() } }
    item {
        // The Compose colour is converted to an ARGB Int, because that is the form onApplySolid
        // takes.
        SolidWallpaperHeroCard("Theme Background", "${activeTheme.name} background colour", "THEME SOLID", activeTheme.colors.background) {
            onApplySolid(activeTheme.colors.background.toArgb(), "${activeTheme.name} Solid")
        }
    }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PickerField("https://... image URL", wallpaperUrl.value) { wallpaperUrl.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A blank URL is ignored. Otherwise the URL is trimmed of surrounding spaces
                // before it is applied under the fixed name "Online Wallpaper".
                PickerButton("APPLY URL") { if (wallpaperUrl.value.isNotBlank()) onApplyUrl(wallpaperUrl.value.trim(), "Online Wallpaper") }
                PickerButton("LOCAL IMAGE", onPickImage)
            }
        }
    }
    // The header is shown only when the active theme has curated wallpapers. The curated items are
    // given no key, so the list tracks them by position.
    if (curated.isNotEmpty()) item { PickerHeader("CURATED // ${activeTheme.name}") }
    items(curated.size, contentType = WallpapersTabContentTypeAt(WallpapersTabNullContentType, curated)) { index ->
        WallpapersTabItemContent(curated, onApplySolid, onApplyUrl)(this, index)
    }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PickerHeader("COLOUR-MATCHED // WALLPAPER API")
            PickerField("API endpoint", apiEndpoint.value) { apiEndpoint.value = it }
            PickerField("API token", apiToken.value) { apiToken.value = it }
            PickerButton("SAVE API CONFIG") { onSaveApiConfig(apiEndpoint.value, apiToken.value) }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A null category highlights ALL, and the comparison ignores case. Tapping a chip
                // passes its label unchanged, so ALL is sent as the string "ALL" and not as null.
                listOf("ALL", "general", "anime", "people").forEach { c ->
                    PickerChip(c.uppercase(Locale.ROOT), (category ?: "ALL").equals(c, ignoreCase = true)) { onSearch(c, tolerance, metric) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each chip starts a new search, keeping the other two current settings. The
                // highlight needs an exact float match: a tolerance of 35f lights "ΔE 35", while a
                // tolerance of 30f lights none of the three chips.
                listOf(20f, 35f, 50f).forEach { t -> PickerChip("ΔE ${t.toInt()}", tolerance == t) { onSearch(category, t, metric) } }
                // The metric chip is always drawn as selected and flips the metric on each tap.
                // "ciede2000" becomes "euclidean", and any other value, "euclidean" included,
                // becomes "ciede2000".
                PickerChip(metric.uppercase(Locale.ROOT), true) { onSearch(category, tolerance, if (metric == "ciede2000") "euclidean" else "ciede2000") }
            }
            when {
                // A running search hides any error, and when neither applies nothing is shown.
                isSearching -> Text("⠋ Searching...", color = theme.colors.onSurfaceMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                searchError != null -> Text(searchError, color = theme.colors.error, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
    // One row per matched wallpaper, keyed by its id.
    items(matched.size, MatchedWallpaperItemKey({ it.id }, matched), MatchedWallpaperContentType(MatchedWallpaperNoContentType, matched)) { index ->
        with(MatchedWallpaperListItem(matched, activeTheme, onApplyUrl)) { invoke(index) }
    }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PickerHeader("THEME ART")
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The variant chips and the WORDMARK toggle only change state that the caller
                // owns. The art rows read useWordmark and wallVariant as state when they build or
                // apply a wallpaper.
                listOf("dark", "oled", "day").forEach { v -> PickerChip(v.uppercase(Locale.ROOT), wallVariant.value == v) { wallVariant.value = v } }
                PickerChip("WORDMARK", useWordmark.value) { useWordmark.value = !useWordmark.value }
            }
        }
    }
    // The "art-" prefix keeps these keys apart from the matched wallpapers' keys, which share the
    // same list.
    items(artThemes.size, ThemeDefinitionItemKey({ "art-" + it.id }, artThemes), ThemeDefinitionContentType(ThemeDefinitionNoContentType, artThemes)) { index ->
        with(ThemeDefinitionListItem(artThemes, useWordmark, wallVariant, onApplyUrl)) { invoke(index) }
    }
}

/**
 * Section label in the secondary colour. Its top padding separates it from the items above.
 */
@Composable
private fun PickerHeader(text: String) {
    val theme = VelvadorTheme.current
    Text(text, color = theme.colors.secondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(top = 6.dp))
}

/**
 * Selected chips swap to primary-on-onPrimary colours. clickable comes before padding, so the
 * padded area also responds to taps.
 */
@Composable
private fun PickerChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val theme = VelvadorTheme.current
    Text(
        text = label,
        color = if (selected) theme.colors.onPrimary else theme.colors.onSurfaceMuted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(if (selected) theme.colors.primary else theme.colors.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 3.dp)
    )
}

/**
 * Action button that puts the label in square brackets and draws it with a primary-coloured
 * outline.
 */
@Composable
private fun PickerButton(label: String, onClick: () -> Unit) {
    val theme = VelvadorTheme.current
    Text(
        text = "[ $label ]",
        color = theme.colors.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .border(1.dp, theme.colors.primary, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp)
    )
}

/**
 * Single-line text input on a rounded, bordered box. Its hint and the field are stacked in a Box.
 */
@Composable
private fun PickerField(hint: String, value: String, onValueChange: (String) -> Unit) {
    val theme = VelvadorTheme.current
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)).background(theme.colors.surfaceVariant)
            .border(1.dp, theme.colors.border, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        // The hint is drawn behind the empty field and disappears as soon as the value holds any
        // character.
        if (value.isEmpty()) Text(hint, color = theme.colors.onSurfaceMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        BasicTextField(
            value = value, onValueChange = onValueChange, singleLine = true, modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = theme.colors.onSurface, fontSize = 11.sp, fontFamily = FontFamily.Monospace),
            cursorBrush = SolidColor(theme.colors.primary)
        )
    }
}
