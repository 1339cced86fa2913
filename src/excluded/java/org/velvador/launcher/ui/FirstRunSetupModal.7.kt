/*
 * Composables for a first-run setup screen: a card that shows one permission and restyles itself
 * once it is granted, and a single-line text field. Both are stateless. The caller passes in
 * `isGranted` and `value`, and the callbacks only report taps, edits and focus changes. The caller
 * must update those inputs for the UI to change. Green tints mark the granted state, and
 * translucent white marks the pending state.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card for one permission: shows a grant button until the permission is granted.
@Composable
fun PermissionCard(
    icon: String,
    title: String,
    desc: String,
    isGranted: Boolean,
    grantButtonText: String,
    grantedText: String,
    onGrant: () -> Unit
) {
    // The whole card calls `onGrant` with no ripple, so a tap anywhere fires it, even after the
    // permission is granted. The caller decides what a repeated call does. `clickable` comes
    // before `padding`, so the tap area covers the padding inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isGranted) Color(0xFF4CAF50).copy(alpha = 0.1f) else Color.White.copy(alpha = 0.04f),
                shape = RoundedCornerShape(20.dp)
            )
            .border(
                width = 1.dp,
                color = if (isGranted) Color(0xFF4CAF50).copy(alpha = 0.3f) else Color.White.copy(alpha = 0.07f),
                shape = RoundedCornerShape(20.dp)
            )
            .clickable(
                onClick = onGrant,
                interactionSource = null,
                indication = null
            )
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge has no fixed size, so it wraps the icon text. Its background and border
            // turn green when `isGranted` is true.
            Box(
                modifier = Modifier
                    .background(
                        if (isGranted) Color(0xFF4CAF50).copy(alpha = 0.15f) else Color.White.copy(alpha = 0.06f),
                        shape = RoundedCornerShape(11.dp)
                    )
                    .border(
                        1.dp,
                        if (isGranted) Color(0xFF4CAF50).copy(alpha = 0.4f) else Color.White.copy(alpha = 0.1f),
                        RoundedCornerShape(11.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = icon,
                    color = if (isGranted) Color(0xFF81C784) else Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = JetBrainsMonoFontFamily
                )
            }
            Spacer(Modifier.width(12.dp))
            // `weight(1f)` gives the title and description whatever row width is left after the
            // badge and the trailing button or check mark. Long descriptions therefore wrap
            // instead of pushing the button out of the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = JetBrainsMonoFontFamily
                )
                Spacer(Modifier.height(1.dp))
                Text(
                    text = desc,
                    color = if (isGranted) Color(0xFF81C784).copy(alpha = 0.8f) else Color.White.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    fontFamily = JetBrainsMonoFontFamily,
                    lineHeight = 14.sp
                )
            }
            // While the permission is pending, a grant button holds the trailing slot. Once
            // granted, a check mark replaces it. The button sits inside the card's own clickable,
            // and both call the same `onGrant`, so a tap on either has the same effect.
            if (!isGranted) {
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .background(
                            Brush.linearGradient(listOf(Color(0xFF4CAF50).copy(alpha = 0.1f), Color(0xFF4CAF50).copy(alpha = 0.06f))),
                            RoundedCornerShape(10.dp)
                        )
                        .border(1.dp, Color(0xFF4CAF50).copy(alpha = 0.28f), RoundedCornerShape(10.dp))
                        .clickable(
                            onClick = onGrant,
                            interactionSource = null,
                            indication = null
                        )
                        .padding(horizontal = 10.dp, vertical = 7.dp)
                ) {
                    Text(
                        text = grantButtonText,
                        color = Color(0xFF81C784),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = JetBrainsMonoFontFamily
                    )
                }
            } else {
                // No `JetBrainsMonoFontFamily` is set here, so the check mark uses the default
                // font.
                Text("✓", color = Color(0xFF81C784), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The `grantedText` line appears under the row only after the permission is granted. It is
        // dimmed to 35% white.
        if (isGranted) {
            Spacer(Modifier.height(3.dp))
            Text(
                text = grantedText,
                color = Color.White.copy(alpha = 0.35f),
                fontSize = 9.sp,
                fontFamily = JetBrainsMonoFontFamily
            )
        }
    }
}

// ── Setup text field ──────────────────────────────────────────────────────────

@Composable
fun SetupTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit = {}
) {
    // The field shows only the `value` it is given. Typing calls `onValueChange`, and the text
    // changes only when the caller passes back a new `value`. The label is used as a placeholder,
    // so it shows only while the field is empty. Every focus change reports `isFocused` to
    // `onFocusChange`, which does nothing by default.
    TextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(label) },
        singleLine = true,
        modifier = Modifier.onFocusChanged { onFocusChange(it.isFocused) }
    )
}
