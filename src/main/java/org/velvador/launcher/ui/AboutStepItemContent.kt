/*
 * Renders a bordered card inside a lazy list item where the user writes a bug report or request
 * and sends it by email. The subject, description and status values are MutableState objects owned
 * by the caller, so typing and send results recompose this card and stay as long as the caller
 * keeps those states. Pressing the button builds a subject and a body with diagnostics added, puts
 * both into a mailto URI and asks the system to open an email client. The result goes into
 * sendStatus, and the card reads it back to show a coloured status line.
 */
package org.velvador.launcher.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

internal class AboutStepItemContent(
    private val theme: VelvadorThemeDefinition,
    private val onTextFieldFocusChange: (Boolean) -> Unit,
    private val bugSubject: MutableState<String>,
    private val bugDetails: MutableState<String>,
    private val context: Context,
    private val versionName: String,
    private val versionCode: Long,
    private val hasHardwareKeyboard: Boolean,
    private val sendStatus: MutableState<String?>,
) {

    @Suppress("UNUSED_PARAMETER")
    @Composable
    fun LazyItemScope.invoke() {
        // clip comes before background so the fill follows the rounded corners, and padding comes
        // last so the content sits inside the border.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(theme.colors.surfaceVariant.copy(alpha = 0.6f))
                .border(0.5.dp, theme.colors.border, RoundedCornerShape(6.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            androidx.compose.material3.Text(
                "⠶ SUBMIT BUG REPORT / REQUEST",
                color = theme.colors.primary,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )

            androidx.compose.material3.Text(
                "Sends report with device diagnostics to reports@launcher.example",
                color = theme.colors.onSurfaceMuted,
                fontSize = 8.5.sp,
                fontFamily = FontFamily.Monospace,
            )

            // Both fields send focus changes through the same callback, so the receiver cannot
            // tell which field gained or lost focus.
            SetupTextField(
                label = "Subject (e.g. Bug: Notch offset or Feature Idea):",
                value = bugSubject.value,
                onChange = { bugSubject.value = it },
                onFocusChange = onTextFieldFocusChange,
            )

            SetupTextField(
                label = "Description / Steps to Reproduce:",
                value = bugDetails.value,
                onChange = { bugDetails.value = it },
                onFocusChange = onTextFieldFocusChange,
            )

            // A blank subject falls back to a default that includes versionName. Subject and body
            // are passed through Uri.encode so that spaces, newlines, '&' and '?' in user text do
            // not split the mailto query.
            androidx.compose.material3.Button(
                onClick = {
                    val subj = bugSubject.value.trim().ifBlank {
                        "Velvador Launcher v$versionName Bug Report"
                    }
                    val diagnostics = buildString {
                        // The user's text is trimmed first, so "  crash  " becomes "crash". Text
                        // made only of whitespace is replaced by the placeholder prompt.
                        append(bugDetails.value.trim().ifBlank { "(Describe the issue or request here)" })
                        append("\n\n")
                        // The diagnostics block always follows the description, separated by a
                        // blank line, whatever the user typed.
                        append("--- Diagnostics ---\n")
                        append("App: Velvador Launcher v$versionName (build $versionCode)\n")
                        append("Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
                        append("OS: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
                        append("Hardware Keyboard: $hasHardwareKeyboard\n")
                    }

                    val mailto = Uri.parse(
                        "mailto:reports@launcher.example" +
                            "?subject=${Uri.encode(subj)}" +
                            "&body=${Uri.encode(diagnostics)}",
                    )

                    try {
                        // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
                        // NEW_TASK allows the launch when context is not an Activity.
                        val intent = Intent(Intent.ACTION_SENDTO, mailto).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        // When no app can handle the intent, startActivity throws and the catch
                        // below records the error message instead.
                        context.startActivity(intent)
                        // The leading ⠶ is what the status line uses to pick the success colour.
                        sendStatus.value = "⠶ Opened email client for reports@launcher.example"
                    } catch (_: Exception) {
                        // This message does not start with ⠶, so it is shown in the error colour.
                        sendStatus.value = "⡱ No email app found. Please email reports@launcher.example"
                    }
                },
                enabled = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(4.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = theme.colors.primary,
                ),
            ) {
                androidx.compose.material3.Text(
                    "SEND >",
                    color = theme.colors.onPrimary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // A null status means nothing has been sent yet, so no status line is drawn.
            val currentSendStatus = sendStatus.value
            currentSendStatus?.let { msg ->
                // A leading ⠶ marks a success message
                val statusColor = if (msg.startsWith("⠶")) {
                    theme.colors.success
                } else {
                    theme.colors.error
                }
                androidx.compose.material3.Text(
                    msg,
                    color = statusColor,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
