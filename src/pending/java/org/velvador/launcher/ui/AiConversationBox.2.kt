package org.velvador.launcher.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.velvador.launcher.theme.VelvadorTheme

// --------------------------------------------------------------------------
// Animated thinking spinner
// --------------------------------------------------------------------------

/**
 * Returns a braille spinner Unicode frame, cycled at [intervalMs]:
 *   ⠋⠙⠹⠸⠼⠴⠦⠧⠇⠏
 */
@Composable
fun rememberBrailleSpinner(intervalMs: Long = 80L): String {
    val frames = remember { listOf("⠋","⠙","⠹","⠸","⠼","⠴","⠦","⠧","⠇","⠏") }
    var frameIndex by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the loop starts once and keeps the first intervalMs. It is cancelled when
    // this call leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(intervalMs)
            // Wraps to the first frame, e.g. index 9 becomes 0 with 10 frames.
            frameIndex = (frameIndex + 1) % frames.size
        }
    }
    return frames[frameIndex]
}

/**
 * Returns animated dots that cycle: `.` → `..` → `...` → `....` → `.`
 */
@Composable
fun rememberAnimatedDots(intervalMs: Long = 300L): String {
    val dots = remember { listOf(".", "..", "...", "....") }
    var index by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(intervalMs)
            index = (index + 1) % dots.size
        }
    }
    return dots[index]
}

// --------------------------------------------------------------------------
// Clickable linkified text
// --------------------------------------------------------------------------

/**
 * Renders text with clickable URLs in [linkColor].
 * Clicking a link opens it with an ACTION_VIEW intent; clicking elsewhere invokes [onClick].
 */
@Composable
fun LinkifiedText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color,
    linkColor: Color = VelvadorTheme.current.colors.primary,
    fontSize: TextUnit = 10.5.sp,
    lineHeight: TextUnit = 14.sp,
    fontFamily: FontFamily = FontFamily.Monospace,
    fontWeight: FontWeight? = null,
    onClick: (() -> Unit)? = null,
) {
    val context = LocalContext.current

    // Only text and colours shape the annotations. Font settings reach ClickableText through
    // style, so they don't need to rebuild this string.
    val annotatedString = remember(text, color, linkColor) {
        buildLinkifiedAnnotatedString(text, color, linkColor)
    }

    ClickableText(
        text = annotatedString,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight ?: FontWeight.Normal,
            fontFamily = fontFamily,
            lineHeight = lineHeight,
        ),
        onClick = { offset ->
            // Search for URL annotation at click position, falling back to a
            // neighbouring character when nothing is found there
            var annotations = annotatedString.getStringAnnotations("URL", offset, offset)

            if (annotations.isEmpty()) {
                // Only one neighbour is tried: the left one whenever offset > 0, and the right one
                // only at offset 0. So a click just before a link's first character never finds
                // that link.
                if (offset > 0) {
                    // Fallback: search one character to the left
                    annotations = annotatedString.getStringAnnotations("URL", offset - 1, offset - 1)
                } else if (offset + 1 < annotatedString.length) {
                    // At the start of the text: search one character to the right
                    annotations = annotatedString.getStringAnnotations("URL", offset + 1, offset + 1)
                }
            }

            val annotation = annotations.firstOrNull()
            if (annotation != null && annotation.item.isNotBlank()) {
                // Open URL in an external app
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item)).apply {
                        // This flag is required when the context is not an Activity, because
                        // startActivity from another context type throws without a new task.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(browserIntent)
                } catch (e: Exception) {
                    // startActivity throws when no app can handle the URI, and Uri.parse does not
                    // check the text. Catching here shows a toast instead of crashing the
                    // launcher.
                    Toast.makeText(context, "Cannot open link: ${annotation.item}", Toast.LENGTH_SHORT).show()
                }
            } else if (onClick != null) {
                // Runs only when no non-blank URL annotation was found.
                onClick()
            }
        },
    )
}
