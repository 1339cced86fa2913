/*
 * Renders the SMS permission entry of a lazy list as an outer column around the shared
 * PermissionCard, whose background alpha, border width and border color depend on the send-SMS
 * grant flag. While that permission is missing, a hint row follows the card with manual grant
 * instructions and a button that opens this app's system details screen. Each conditional in the
 * file reads the same hasSendSmsPermission flag, so the granted and denied layouts switch
 * together.
 */
package org.velvador.launcher.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.LauncherPermissionsState
import org.velvador.launcher.theme.VelvadorThemeDefinition

// SMS permission card
internal class PermissionsSmsItem(
    private val theme: VelvadorThemeDefinition,
    private val permissionsState: LauncherPermissionsState,
    private val onRequestSms: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The class implements the composable (LazyItemScope) -> Unit function type, so a lazy list item
     * invokes an instance with its own scope.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Captured during composition because the click lambda below runs outside composition and
        // cannot read LocalContext there; it supplies the package name and starts the settings
        // activity.
        val context = LocalContext.current
        // Granted gives surfaceVariant at 0.4 alpha with a 0.5 dp success border at 0.5 alpha; not
        // granted gives 0.85 alpha with a 1 dp primary border, so the missing permission stands
        // out more. Clip comes before background so the fill follows the 6 dp corners, and padding
        // comes last so the 8 dp inset lies inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(theme.colors.surfaceVariant.copy(alpha = if (permissionsState.hasSendSmsPermission) 0.4f else 0.85f))
                .border(
                    width = if (permissionsState.hasSendSmsPermission) 0.5.dp else 1.dp,
                    color = if (permissionsState.hasSendSmsPermission) theme.colors.success.copy(alpha = 0.5f) else theme.colors.primary,
                    shape = RoundedCornerShape(6.dp)
                )
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The card gets the same flag and the onRequestSms callback; the column around it only
            // adds framing.
            PermissionCard(
                icon = "💬",
                title = "Direct SMS Messaging",
                description = "Send text messages directly from search bar (e.g. 'sms Alex be home for dinner').",
                isGranted = permissionsState.hasSendSmsPermission,
                grantLabel = "Grant SMS",
                grantedLabel = "GRANTED",
                onGrant = onRequestSms
            )
            // The hint block exists only while SMS sending is not granted; once the flag turns
            // true it is removed from the layout.
            if (!permissionsState.hasSendSmsPermission) {
                Spacer(modifier = Modifier.height(6.dp))
                // The weighted text is measured after the unweighted button, so it takes all width
                // left over and the button keeps its natural size at the right end.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.colors.surface.copy(alpha = 0.7f))
                        .padding(6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // padding(end) follows weight, so the 6 dp gap comes out of the text's share
                    // and keeps the text off the button.
                    Text(
                        text = "ℹ Android 13+ Security Policy: If grayed out, tap App Info -> (⋮) menu in top right -> 'Allow restricted settings'. Or run: adb shell pm grant org.velvador.launcher android.permission.SEND_SMS",
                        color = theme.colors.tertiary,
                        fontSize = 8.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 11.sp,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 6.dp)
                    )
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp))
                            .background(theme.colors.primary.copy(alpha = 0.2f))
                            .border(0.5.dp, theme.colors.primary, RoundedCornerShape(3.dp))
                            .clickable {
                                // Opens this app's system info page, where restricted settings can be allowed
                                try {
                                    // This action string is the one behind
                                    // Settings.ACTION_APPLICATION_DETAILS_SETTINGS; the screen
                                    // needs a package URI to know which app to show.
                                    val settingsIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS").apply {
                                        // Builds a package scheme URI whose scheme-specific part
                                        // is this app's own package name, with no fragment.
                                        data = Uri.fromParts("package", context.packageName, null)
                                        // NEW_TASK is needed because context may not be an
                                        // Activity, and starting an activity from a non-Activity
                                        // context requires this flag.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                    // Any exception thrown here, such as no activity handling the
                                    // intent, is swallowed, so the tap then has no visible effect.
                                    context.startActivity(settingsIntent)
                                } catch (_: Exception) {}
                            }
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Uses the primary color, matching the 0.5 dp border drawn around it.
                        Text(
                            text = "App Info ↗",
                            color = theme.colors.primary,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }
}
