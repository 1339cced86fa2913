/*
 * Draws a developer card inside a lazy list item: a rounded, bordered column with a heading, a
 * name line, a contact line and a tappable link chip. Every color comes from the theme given at
 * construction. Tapping the chip builds a view intent for the web address and starts it through
 * the stored context. Because invoke is an extension on LazyItemScope, it can only be called from
 * inside a lazy list item's content.
 */
package org.velvador.launcher.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * Content of a lazy list item, called with the item's scope; theme and context are fixed at
 * construction.
 */
class AboutStepDeveloperContent(
    private val theme: VelvadorThemeDefinition,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Clip comes before background and border so the translucent fill stays inside the 6dp
        // rounded corners. Padding comes last, so the 10dp inset sits inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(theme.colors.surfaceVariant.copy(alpha = 0.6f))
                .border(0.5.dp, theme.colors.border, RoundedCornerShape(6.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The three text lines step down in size, 10.5sp, then 10sp, then 9.5sp, which ranks
            // heading, name and contact.
            Text(
                "⠶ DEVELOPER",
                color = theme.colors.secondary,
                fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
            Text(
                "Placeholder Software Group",
                color = theme.colors.onSurface,
                fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
            )
            Text(
                "Contact: team@placeholder-software.example",
                color = theme.colors.onSurfaceMuted,
                fontSize = 9.5.sp, fontFamily = FontFamily.Monospace,
            )
            // The column's 4dp spacing also applies on both sides of this spacer, so the chip sits
            // 4 + 2 + 4 = 10dp below the contact line.
            Spacer(Modifier.height(2.dp))
            // The chip is clipped before clickable and padded after it, so the whole padded,
            // rounded area takes taps.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(theme.colors.primary.copy(alpha = 0.15f))
                    .border(0.5.dp, theme.colors.primary, RoundedCornerShape(4.dp))
                    .clickable {
                        // Failures to open the link are ignored.
                        try {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.placeholder-software.example")
                            )
                            // Starting an activity from a context that is not an Activity needs
                            // this flag, and the stored context may be of any kind.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // If no installed app handles the URL, this throws and the catch
                            // leaves the tap doing nothing.
                            context.startActivity(intent)
                        } catch (_: Exception) {}
                    }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(
                    "⠶ Open www.placeholder-software.example →",
                    color = theme.colors.primary,
                    fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
