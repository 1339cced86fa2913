/*
 * Draws one full-width row for a lazy list, with a prompt on the left and a bold action label on
 * the right. Both labels use 9 sp monospace text, and their colors come from the given theme. A
 * tap anywhere on the row calls onRequestContactsPermission, and the function itself neither
 * checks nor requests any permission.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

@Composable
internal fun LazyItemScope.ContactsPermissionBanner(
    theme: VelvadorThemeDefinition,
    onRequestContactsPermission: () -> Unit,
) {
    // Modifier order matters here: clip comes before background, so the surfaceVariant fill gets
    // the 3 dp rounded corners, and clickable comes before padding, so the touch area also covers
    // the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(3.dp))
            .background(theme.colors.surfaceVariant)
            .clickable { onRequestContactsPermission() }
            .padding(horizontal = 6.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // SpaceBetween pushes this prompt to the start and the label below to the end, and the
        // prompt uses the secondary color.
        Text(
            text = "\u28ee Enable contacts search",
            color = theme.colors.secondary,
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace,
        )
        // The primary color and bold weight set this label apart from the prompt. It has no
        // handler of its own, so taps are handled by the row.
        Text(
            text = "[Grant]",
            color = theme.colors.primary,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
}
