/*
 * Draws an app icon as a rounded bitmap, or a lettered tile when there is no icon or it can't be
 * converted.
 */
package org.velvador.launcher.ui

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

/**
 * An app's icon drawn at [size] with rounded corners; an app with no icon shows the first letter
 * of its [label] on a plain tile.
 */
@Composable
fun AppIcon(icon: Drawable?, label: String, size: Dp, cornerRadius: Dp = size / 4) {
    // Converting happens only when the icon changes. It always renders 96×96 pixels whatever the
    // display size, and any conversion error falls back to the tile.
    val bitmap = remember(icon) {
        try {
            icon?.toBitmap(96, 96)?.asImageBitmap()
        } catch (_: Throwable) {
            null
        }
    }
    val shape = RoundedCornerShape(cornerRadius)
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = label, modifier = Modifier.size(size).clip(shape))
    } else {
        Box(
            modifier = Modifier.size(size).clip(shape).background(Color(0xFF455A64)),
            contentAlignment = Alignment.Center
        ) {
            // Shows the first letter or digit of the label, uppercased, or "?" when it has none.
            // The font is half the tile size, so 48dp gives 24sp.
            Text(
                text = label.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?",
                color = Color.White,
                fontSize = (size.value * 0.5f).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
