package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorTheme

// ── Workspace-style bottom nav ───────────────────────────────────────────
// Nine buttons in three groups:
//
//   1..5  workspaces  — the selected one is filled with the primary colour.
//   AI + App + Theme  — labelled pill buttons, equal weight.
//   Settings          — gear icon at the very end of the row.

const val MODIFIER_RIBBON_LABEL_AI = "AI"

/**
 * This height applies inside the 2dp vertical inner padding, so the bordered bar is 42dp tall
 * before the profile paddings are added around it.
 */
val BottomRibbonHeight = 38.dp

/**
 * label replaces only the AI slot's text. The workspace pills always read 1..5, and App, Theme and
 * Settings stay fixed.
 */
@Composable
fun ModifierRibbon(
    activeWorkspace: Int,
    onWorkspaceSwitch: (Int) -> Unit,
    onFocusAiPrompt: () -> Unit,
    onOpenLauncher: () -> Unit = {},
    onAppSecondaryPress: () -> Unit = onOpenLauncher,
    onOpenThemePicker: () -> Unit,
    onOpenFirstRunSetup: () -> Unit,
    onFocusPrompt: (() -> Unit)? = null,
    onAppLongPress: (() -> Unit)? = null, // long-press action for the App button
    // Label of the AI slot; callers may put another category here.
    aiLabel: String = MODIFIER_RIBBON_LABEL_AI,
    modifier: Modifier = Modifier
) {
    // The 0.88 alpha on the surface lets whatever is behind the ribbon show through slightly.
    val current = VelvadorTheme.current
    // Device-adaptive bottom-nav shapes and paddings, derived from the
    // theme's corner radius.
    val navProfile = DeviceNavProfiles.rememberNavProfile(
        current.style.cornerRadiusDp,
    )
    // Container + button geometry honours the active nav profile.
    val containerModifier = modifier
        .fillMaxWidth()
        .padding(
            start = navProfile.bottomContainerPaddingStart,
            top = navProfile.bottomContainerPaddingTop,
            end = navProfile.bottomContainerPaddingEnd,
            bottom = navProfile.bottomContainerPaddingBottom,
        )
        .clip(navProfile.bottomContainerShape)
        .background(current.colors.surface.copy(alpha = 0.88f))
        .border(
            width = current.style.borderWidthDp.dp,
            color = current.colors.border,
            shape = navProfile.bottomContainerShape,
        )
        .padding(horizontal = 3.dp, vertical = 2.dp)
        .height(BottomRibbonHeight)
    // All nine children take weight 1f, so each gets an equal share of the width left after eight
    // 2.5dp gaps. For example, a 360dp inner width leaves 340dp, about 37.8dp per button.
    Row(
        modifier = containerModifier,
        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1..5 workspaces. Selected = filled with primary colour,
        // unselected = muted text.
        for (i in 1..5) {
            // activeWorkspace is compared with 1-based positions, so a value outside 1..5, such as
            // 0, leaves no workspace filled.
            val isSelected = i == activeWorkspace
            ModifierPill(
                label = i.toString(),
                selected = isSelected,
                containerColor = current.colors.primary,
                // The first button takes the start shape, the rest the
                // centre shape.
                shape = if (i == 1) navProfile.bottomStartButtonShape else navProfile.bottomCenterButtonShape,
                contentColor = if (isSelected) current.colors.surface else current.colors.onSurfaceMuted,
                onClick = { onWorkspaceSwitch(i) },
                modifier = Modifier.weight(1f).fillMaxHeight()
            )
        }
        // AI slot.
        ModifierPill(
            label = aiLabel,
            selected = false,
            shape = navProfile.bottomCenterButtonShape,
            contentColor = current.colors.info,
            onClick = onFocusAiPrompt,
            modifier = Modifier.weight(1f).fillMaxHeight()
        )
        // App. Long-press runs onAppLongPress when one is given.
        ModifierPill(
            label = "App",
            selected = false,
            shape = navProfile.bottomCenterButtonShape,
            contentColor = current.colors.primary,
            onClick = onOpenLauncher,
            onLongClick = onAppLongPress,
            modifier = Modifier.weight(1f).fillMaxHeight()
        )
        // Theme. Same fillMaxHeight + shared shape as 1-5 so the
        // buttons read as one connected bar.
        ModifierPill(
            label = "Theme",
            selected = false,
            shape = navProfile.bottomCenterButtonShape,
            contentColor = current.colors.tertiary,
            onClick = onOpenThemePicker,
            modifier = Modifier.weight(1f).fillMaxHeight()
        )
        // Settings. Same fillMaxHeight — same rhythm. Icon scaled to match
        // the other buttons' text.
        ModifierPill(
            content = {
                Icon(
                    Icons.Default.Settings,
                    contentDescription = "Settings",
                    modifier = Modifier.size(13.dp),
                    tint = current.colors.warning
                )
            },
            selected = false,
            shape = navProfile.bottomEndButtonShape,
            onClick = onOpenFirstRunSetup,
            modifier = Modifier.weight(1f).fillMaxHeight()
        )
    }
}

/**
 * A selected pill is filled and outlined with containerColor and its text switches to the surface
 * colour. An unselected pill uses the translucent surface variant.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun ModifierPill(
    label: String? = "",
    content: @Composable (() -> Unit)? = null,
    selected: Boolean = false,
    containerColor: Color = VelvadorTheme.current.colors.primary,
    contentColor: Color = VelvadorTheme.current.colors.onSurface,
    shape: Shape = RoundedCornerShape(4.dp),
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val current = VelvadorTheme.current
    // Clip comes before background and border, and the border reuses the same shape, so the fill
    // and the outline share the same corners.
    val baseModifier = modifier
        // fillMaxHeight so every pill in the row stretches to the tallest
        // slot without a hardcoded height.
        .fillMaxHeight()
        .heightIn(min = 28.dp)
        .clip(shape)
        // When selected: filled with containerColor. When unselected: a
        // translucent surface variant with the theme's border colour.
        .background(
            if (selected) containerColor
            else current.colors.surfaceVariant.copy(alpha = 0.8f)
        )
        .border(
            0.5.dp,
            if (selected) containerColor else current.colors.border,
            shape
        )
    // Only the App pill passes onLongClick, and only when the caller gives onAppLongPress.
    // Otherwise a long press does nothing extra.
    val interactionModifier = if (onLongClick != null) {
        Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)
    } else {
        Modifier.clickable { onClick() }
    }

    // The click handler comes after clip, so its ripple and hit area follow the pill's shape. The
    // 2.5dp padding comes after it, so that inset still counts as touch area.
    Box(
        modifier = baseModifier
            .then(interactionModifier)
            .padding(vertical = 2.5.dp),
        contentAlignment = Alignment.Center
    ) {
        // Custom content takes precedence over label, and contentColor is ignored here. The
        // Settings icon brings its own tint.
        if (content != null) {
            // Wrap custom content in a Box with a minimum height.
            Box(modifier = Modifier.heightIn(min = 16.dp), contentAlignment = Alignment.Center) {
                content()
            }
        } else {
            // Same text colour rule for all pills: surface (bg colour)
            // when selected, contentColor when unselected.
            val effectiveContent = if (selected) current.colors.surface else contentColor
            // Label font shrinks as text grows so long words like
            // "Theme" still fit inside the equal-width column.
            val fontSize = if ((label ?: "").length >= 5) 9.sp else 9.5.sp
            // Labels of 5 or more characters get 9sp, so "Theme" gets 9sp while "App", "AI" and
            // "1".."5" get 9.5sp. A null label shows as empty text. With softWrap off and one
            // line, a longer custom label can only be clipped, not wrapped.
            Text(
                text = label ?: "",
                color = effectiveContent,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
