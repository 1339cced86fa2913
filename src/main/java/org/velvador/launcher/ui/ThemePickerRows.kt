/*
 * Draws the picker's list rows and defines callable objects that bundle a callback with the item
 * it acts on. Every row composable builds its content through PickerRow, giving it a title, a
 * detail line, a tag, a colour swatch and optional trailing RowAction links. Each action class
 * implements () -> Unit, so an instance can be passed wherever a click lambda is expected, and it
 * forwards to the stored callback when invoked. WallpaperThemeSelectAction holds the auto-download
 * toggle as MutableState and reads it only when clicked.
 */
package org.velvador.launcher.ui

import android.graphics.drawable.Drawable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.velvador.launcher.service.MatchedWallpaper
import org.velvador.launcher.theme.InstalledIconPack
import org.velvador.launcher.theme.VelvadorTheme
import org.velvador.launcher.theme.VelvadorThemeDefinition

// The theme picker's rows and their click actions (ThemePickerModal's list items call them).

/** One selectable row: a swatch, a title and a detail line, a tag, and optional trailing actions. */
@Composable
internal fun PickerRow(
    title: String,
    detail: String,
    tag: String,
    isActive: Boolean,
    swatch: List<Color> = emptyList(),
    actions: @Composable () -> Unit = {},
    onClick: () -> Unit
) {
    // An active row gets the selection background, a primary border, a "▶ " prefix and a primary
    // title. Inactive rows use a half-transparent surface with the normal border.
    val theme = VelvadorTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(if (isActive) theme.colors.selection else theme.colors.surfaceVariant.copy(alpha = 0.5f))
            .border(1.dp, if (isActive) theme.colors.primary else theme.colors.border, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // One 12 dp square is drawn per colour, so an empty swatch list draws none.
        swatch.forEach { c ->
            Box(Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(c).border(0.5.dp, theme.colors.onSurfaceMuted, RoundedCornerShape(2.dp)))
        }
        // The text column takes the row's spare width, so long titles and details ellipsize on one
        // line before they can push out the tag and actions.
        Column(modifier = Modifier.weight(1f)) {
            Text((if (isActive) "▶ " else "") + title, color = if (isActive) theme.colors.primary else theme.colors.onSurface, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank detail leaves only the title line.
            if (detail.isNotBlank()) {
                Text(detail, color = theme.colors.onSurfaceMuted, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A blank tag is omitted, which is how IconPackRowItem hides its tag for packs that are
        // not selected.
        if (tag.isNotBlank()) Text(tag, color = theme.colors.secondary, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        actions()
    }
}

/**
 * Small coloured link with its own click target, placed at the row's end through PickerRow's
 * actions slot.
 */
@Composable
private fun RowAction(label: String, color: Color, onClick: () -> Unit) {
    Text(label, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 2.dp))
}

/**
 * Swatch of three colours: background, primary, secondary.
 */
private fun VelvadorThemeDefinition.swatch() = listOf(colors.background, colors.primary, colors.secondary)

@Composable
fun ThemeRowItem(
    theme: VelvadorThemeDefinition,
    isActive: Boolean,
    currentTheme: VelvadorThemeDefinition,
    onApplyWallpaper: (() -> Unit)?,
    onClick: () -> Unit
) {
    // Only extended themes get a two-digit number: index 7 becomes "#07 " and 123 becomes "#123 ".
    val index = if (theme.isExtended) "#${String.format("%02d", theme.index)} " else ""
    // A blank description falls back to the motif, and the variant is shown uppercased as the tag.
    PickerRow("$index${theme.name}", theme.description.ifBlank { theme.motif }, theme.variant.uppercase(Locale.ROOT), isActive, theme.swatch(), {
        // The [WALL] link appears only when a wallpaper callback is given. It is coloured from
        // currentTheme, not from the row's own theme.
        if (onApplyWallpaper != null) RowAction("[WALL]", currentTheme.colors.secondary, onApplyWallpaper)
    }, onClick)
}

@Composable
fun CustomThemeRowItem(
    customTheme: VelvadorThemeDefinition,
    isActive: Boolean,
    theme: VelvadorThemeDefinition,
    onDelete: () -> Unit,
    onClick: () -> Unit
) {
    // The custom theme's author fills the detail line, the tag is always "CUSTOM", and [DEL] uses
    // the current theme's error colour.
    PickerRow(customTheme.name, customTheme.author, "CUSTOM", isActive, customTheme.swatch(), {
        RowAction("[DEL]", theme.colors.error, onDelete)
    }, onClick)
}

@Composable
fun IconPackRowItem(label: String, packageName: String, icon: Drawable?, isSelected: Boolean, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The icon is drawn to the left of the row only when the pack supplies one.
        if (icon != null) AppIcon(icon, label, size = 24.dp)
        PickerRow(label, packageName, if (isSelected) "ACTIVE" else "", isSelected, onClick = onClick)
    }
}

@Composable
fun SolidWallpaperHeroCard(title: String, description: String, badge: String, color: Color, onClick: () -> Unit) {
    // Never shown as active, with the colour as a single swatch.
    PickerRow(title, description, badge, false, listOf(color), onClick = onClick)
}

@Composable
fun WallpaperCardItem(title: String, motif: String, category: String, url: String?, solidColor: Color? = null, onClick: () -> Unit) {
    // The detail joins the motif and the URL with " // ", so a null URL leaves just the motif. A
    // null solidColor leaves no swatch.
    PickerRow(title, listOfNotNull(motif, url).joinToString(" // "), category, false, listOfNotNull(solidColor), onClick = onClick)
}

@Composable
fun MatchedWallpaperCardItem(wallpaper: MatchedWallpaper, onClick: () -> Unit) {
    // parseColor throws on a string it cannot read, so runCatching drops any such colour, and only
    // the first three valid colours are used.
    val swatch = wallpaper.colors.mapNotNull { hex -> runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull() }.take(3)
    // Formatted with Locale.US so the decimal point stays a dot, e.g. 12.345 becomes " ΔE 12.3". A
    // missing score adds nothing.
    val score = wallpaper.distanceScore?.let { " ΔE " + "%.1f".format(Locale.US, it) } ?: ""
    PickerRow("${wallpaper.category.uppercase(Locale.ROOT)} ${wallpaper.resolution}$score", wallpaper.fullUrl, wallpaper.purity.uppercase(Locale.ROOT), false, swatch, onClick = onClick)
}

/** Selects a built-in theme (its wallpaper too, where it has one) and closes the picker. */
class ThemeSelectAction(
    private val onThemeSelected: (VelvadorThemeDefinition, Boolean) -> Unit,
    private val theme: VelvadorThemeDefinition,
    private val onDismiss: () -> Unit
) : () -> Unit {
    /**
     * The wallpaper flag is always true, and the selection is passed on before the picker is
     * closed.
     */
    override fun invoke() { onThemeSelected(theme, true); onDismiss() }
}

/** Selects a catalogue theme, downloading its wallpaper when the WALL toggle is on, and closes the picker. */
class WallpaperThemeSelectAction(
    private val onThemeSelected: (VelvadorThemeDefinition, Boolean) -> Unit,
    private val theme: VelvadorThemeDefinition,
    private val onDismiss: () -> Unit,
    private val autoDownloadWallpaper: MutableState<Boolean>
) : () -> Unit {
    /**
     * The toggle is read at click time, so flipping WALL after the row was composed still applies.
     */
    override fun invoke() { onThemeSelected(theme, autoDownloadWallpaper.value); onDismiss() }
}

/**
 * Applies a saved custom theme with the wallpaper flag set to true, then closes the picker.
 */
class CustomThemeSelectAction(
    private val onThemeSelected: (VelvadorThemeDefinition, Boolean) -> Unit,
    private val customTheme: VelvadorThemeDefinition,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() { onThemeSelected(customTheme, true); onDismiss() }
}

/**
 * Forwards the whole custom theme to the delete callback and leaves the picker open.
 */
class CustomThemeDeleteAction(
    private val onDeleteCustomTheme: (VelvadorThemeDefinition) -> Unit,
    private val customTheme: VelvadorThemeDefinition
) : () -> Unit {
    override fun invoke() = onDeleteCustomTheme(customTheme)
}

/**
 * Forwards the theme to the wallpaper callback without selecting the theme or closing the picker.
 */
class WallpaperApplyAction(
    private val onApplyWallpaper: (VelvadorThemeDefinition) -> Unit,
    private val theme: VelvadorThemeDefinition
) : () -> Unit {
    override fun invoke() = onApplyWallpaper(theme)
}

/**
 * Forwards the chosen pack object as a whole, not just its package name.
 */
class IconPackSelectAction(
    private val onIconPackSelected: (InstalledIconPack) -> Unit,
    private val iconPack: InstalledIconPack
) : () -> Unit {
    override fun invoke() = onIconPackSelected(iconPack)
}
