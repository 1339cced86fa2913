/*
 * Renders the launcher's top status strip from a SystemStats snapshot and the current
 * VelvadorTheme. QuickshellBar builds the rounded, bordered container from the nav profile's shape
 * and paddings. It then decides whether the Bluetooth, network and speed badges sit in a left
 * group or next to the battery on the right. Each private badge composable reads only the theme
 * and its own SystemStats fields, so the strip is rebuilt entirely from the arguments on every
 * recomposition. The container and every badge turn focus off, and only the Bluetooth chips react
 * to taps, opening the system Bluetooth settings.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.MediaTrackInfo
import org.velvador.launcher.service.SystemStats
import org.velvador.launcher.theme.VelvadorTheme

/**
 * Draws the top status bar. Badge placement depends on notchBridgeType: CENTER moves the Bluetooth and
 * network badges to the left and leaves only the battery on the right. LEFT and RIGHT reserve a
 * 55dp gap on that side only when showNotchBridge is true.
 */
@Composable
fun QuickshellBar(
    systemStats: SystemStats = SystemStats(),
    activeWorkspace: Int = 1,
    showNotchBridge: Boolean = false,
    notchBridgeType: NotchBridgeType = NotchBridgeType.LEFT,
    info: MediaTrackInfo = MediaTrackInfo(),
    onThemeClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val theme = VelvadorTheme.current
    // The profile is requested with the theme's corner radius and supplies the container shape and
    // all four outer paddings plus the inner horizontal padding used below.
    val navProfile = DeviceNavProfiles.rememberNavProfile(theme.style.cornerRadiusDp)
    // CENTER ignores showNotchBridge, so the badges move left even on a device without a notch.
    val mergeWithNotch = notchBridgeType == NotchBridgeType.CENTER

    // Outer shell of the bar. We append focusProperties to bypass focus traversal on everything inside the top container chrome.
    val barShape = navProfile.topContainerShape
    // Order matters here: the first padding sits outside the clip, so the margin stays
    // transparent, while the second padding sits inside the border and insets the badges from the
    // outline. The border reuses barShape so its stroke follows the clipped corners.
    val containerModifier = modifier
        .fillMaxWidth()
        .padding(
            start = navProfile.topContainerPaddingStart,
            top = navProfile.topContainerPaddingTop,
            end = navProfile.topContainerPaddingEnd,
            bottom = navProfile.topContainerPaddingBottom
        )
        .heightIn(min = 48.dp)
        .clip(barShape)
        .background(
            theme.colors.surface.copy(alpha = theme.style.panelAlpha)
        )
        .border(
            width = theme.style.borderWidthDp.dp,
            color = theme.colors.border,
            shape = barShape
        )
        .padding(
            horizontal = navProfile.topInnerPaddingHorizontal,
            vertical = 2.dp
        )
        .focusProperties { canFocus = false }

    // The weighted Spacer in the middle takes all leftover width, so the right group is pushed
    // flush to the end of the bar, or against the RIGHT notch spacer when that one is present.
    androidx.compose.foundation.layout.Row(
        modifier = containerModifier,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        // Left Area: Dynamic Spacer or System Status Widgets
        if (showNotchBridge && notchBridgeType == NotchBridgeType.LEFT) {
            // With LEFT but showNotchBridge false, nothing is placed here and the right group still ends
            // up at the far edge.
            Spacer(Modifier.width(55.dp))
        } else if (mergeWithNotch) {
            // Place network/wifi connection status & bluetooth status on the left side
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // In CENTER mode the connectivity badges are laid out left to right as Bluetooth,
                // network label, then speed.
                BluetoothStatusBadge(systemStats)
                NetworkStatusBadge(systemStats)
                NetworkSpeedBadge(systemStats)
            }
        }

        // Center/Middle Spacer to push info-bits to the right side like Quickshell
        Spacer(Modifier.weight(1f))

        // Right Area: Connection Status widgets + Battery, then the notch Spacer
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .padding(start = 6.dp)
                .focusProperties { canFocus = false },
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // This is the mirror of the CENTER branch above, so across LEFT, RIGHT and CENTER,
            // with or without the notch flag, each connectivity badge is emitted exactly once.
            if (!mergeWithNotch) {
                BluetoothStatusBadge(systemStats)
                NetworkStatusBadge(systemStats)
                NetworkSpeedBadge(systemStats)
            }
            // The battery is outside every condition and so appears at the right in all layouts.
            BatteryStatusBadge(systemStats)
        }

        // This spacer is a sibling of the right group, not part of it, so the 55dp gap falls
        // between the battery and the bar's end edge.
        if (showNotchBridge && notchBridgeType == NotchBridgeType.RIGHT) {
            Spacer(Modifier.width(55.dp))
        }
    }
}

/**
 * Shows a tinted VPN chip whenever isVpn is set, regardless of networkStatusLabel; otherwise it
 * shows that label as plain text. The 32dp minimum width keeps short labels from collapsing the
 * badge.
 */
@Composable
private fun NetworkStatusBadge(stats: SystemStats) {
    val theme = VelvadorTheme.current
    val badgeModifier = Modifier
        .widthIn(min = 32.dp)
        .focusProperties { canFocus = false }

    Box(
        modifier = badgeModifier,
        contentAlignment = Alignment.Center
    ) {
        // The VPN check wins, so a VPN connection hides the underlying network label entirely
        // rather than showing both.
        if (stats.isVpn) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(theme.colors.tertiary.copy(alpha = 0.2f))
                    .border(0.5.dp, theme.colors.tertiary, RoundedCornerShape(3.dp))
                    .padding(horizontal = 3.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "\u28EEVPN",
                    color = theme.colors.tertiary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    softWrap = false,
                    maxLines = 1
                )
            }
        } else {
            Text(
                text = stats.networkStatusLabel,
                color = theme.colors.secondary,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

/**
 * Speed text is clamped to a width of 40 to 66dp and centred inside it, so changing values shift
 * the neighbouring badges less. Text wider than 66dp is cut with an ellipsis instead of wrapping.
 */
@Composable
private fun NetworkSpeedBadge(stats: SystemStats) {
    val theme = VelvadorTheme.current
    val speedModifier = Modifier
        .widthIn(min = 40.dp, max = 66.dp)
        .focusProperties { canFocus = false }
    Box(
        modifier = speedModifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stats.speedFormatted,
            color = theme.colors.secondary.copy(alpha = 0.85f),
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
private fun BatteryStatusBadge(stats: SystemStats) {
    val theme = VelvadorTheme.current
    val batteryModifier = Modifier
        .widthIn(min = 32.dp)
        .focusProperties { canFocus = false }
    Box(
        modifier = batteryModifier,
        contentAlignment = Alignment.CenterEnd
    ) {
        // Branches are tried in order, so charging always wins. At 15% and charging the text uses
        // primary; at 15% or exactly 20% without charging it uses error; at 21% it uses success.
        val batteryColor = when {
            stats.isCharging -> theme.colors.primary
            stats.batteryPercent <= 20 -> theme.colors.error
            else -> theme.colors.success
        }

        Text(
            text = stats.batteryFormatted,
            color = batteryColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Has three outcomes. Connected headphones give a primary-coloured chip with a shortened device
 * name. Bluetooth that is on without headphones gives a muted chip. Otherwise nothing is emitted,
 * so the badge takes no space in its row.
 */
@Composable
private fun BluetoothStatusBadge(stats: SystemStats) {
    val theme = VelvadorTheme.current
    val context = androidx.compose.ui.platform.LocalContext.current

    if (stats.hasBluetoothHeadphones) {
        // The regex removes the listed words case-insensitively, even inside longer words, then
        // trims and keeps at most 8 characters. For example, "Studio Wireless Headphones" becomes
        // "Studio". "Bluetooth Headset" strips down to blank, so ifBlank falls back to the full
        // name, which is then cut to "Bluetoot". A blank device name shows "BT" instead.
        val displayName = if (stats.bluetoothDeviceName.isNotBlank()) {
            stats.bluetoothDeviceName
                .replace(Regex("(?i)bluetooth|wireless|headphones?|earbuds?|headset"), "")
                .trim()
                .ifBlank { stats.bluetoothDeviceName }
                .take(8)
        } else {
            "BT"
        }
        
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(3.dp))
                .background(theme.colors.primary.copy(alpha = 0.2f))
                .border(0.5.dp, theme.colors.primary, RoundedCornerShape(3.dp))
                .clickable {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when LocalContext is
                        // not an Activity. Any exception, for example when no settings activity is
                        // available, is caught, so the tap then simply does nothing.
                        val intent = android.content.Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {}
                }
                .padding(horizontal = 4.dp, vertical = 1.dp)
                .focusProperties { canFocus = false },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "\u2877$displayName",
                color = theme.colors.primary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                softWrap = false,
                maxLines = 1
            )
        }
    } else if (stats.isBluetoothEnabled) {
        // This chip uses the same tap action as the headphone chip but neutral surfaceVariant and
        // border colours with a fixed label, marking Bluetooth as on but idle.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(3.dp))
                .background(theme.colors.surfaceVariant.copy(alpha = 0.5f))
                .border(0.5.dp, theme.colors.border, RoundedCornerShape(3.dp))
                .clickable {
                    try {
                        val intent = android.content.Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {}
                }
                .padding(horizontal = 3.dp, vertical = 1.dp)
                .focusProperties { canFocus = false },
            contentAlignment = Alignment.Center
        ) {
            // Slightly smaller, non-bold muted text keeps the idle chip visually quieter than the
            // connected headphone chip.
            Text(
                text = "\u282EBT",
                color = theme.colors.onSurfaceMuted,
                fontSize = 8.5.sp,
                fontFamily = FontFamily.Monospace,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
