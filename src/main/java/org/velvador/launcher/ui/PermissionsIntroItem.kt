/*
 * Emits the header of the permissions section: a bold title, a muted explanation and a full-width
 * button that calls onRequestAll. The three elements have no layout of their own, so the caller's
 * enclosing layout decides how they are arranged. Every color comes from the passed
 * VelvadorThemeDefinition.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

@Composable
internal fun PermissionsIntroItem(
    theme: VelvadorThemeDefinition,
    onRequestAll: () -> Unit
) {
    Text(
        text = "Required Launcher Permissions & Roles:",
        color = theme.colors.onSurface,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
    // The muted color and small vertical padding set the explanation apart from the title above
    // and the button below.
    Text(
        text = "Grant core Android capabilities so the launcher functions fully as your default home desktop, dials contacts, and takes voice queries.",
        color = theme.colors.onSurfaceMuted,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(top = 2.dp, bottom = 4.dp)
    )
    // One press hands off to onRequestAll, and the caller decides which permissions it asks for.
    Button(
        onClick = onRequestAll,
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = theme.colors.primary)
    ) {
        // The label uses the surface color so it stands out on the primary-colored container.
        Text(
            text = "⚡ GRANT ALL RUNTIME PERMISSIONS",
            color = theme.colors.surface,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}
