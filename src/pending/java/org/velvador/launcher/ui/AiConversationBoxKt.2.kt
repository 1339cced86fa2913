package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.velvador.launcher.theme.VelvadorTheme

/**
 * Monospace "AI is thinking" bubble with an animated braille spinner and a
 * rotating analysis stage.
 */
@Composable
private fun ThinkingBubble(displayName: String, bottomTailBias: Float) {
    val c = VelvadorTheme.current

    val spinner = rememberBrailleSpinner(80L)

    // Remembered so the list is built once, and it is never empty, so the modulo divisor is never
    // zero.
    val stages = remember {
        listOf(
            "Analyzing prompt & context",
            "Consulting local knowledge base",
            "Evaluating sources & assumptions",
            "Synthesizing monospace response",
        )
    }
    // Stays within 0 until stages.size - 1 because of the modulo, so stages[stageIndex] below
    // never goes out of bounds.
    var stageIndex by remember { mutableIntStateOf(0) }
    // Advance to the next stage every 1.5 seconds, wrapping around.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this loop starts once when the bubble enters composition and is cancelled
        // when it leaves, so the endless loop cannot outlive the bubble.
        while (true) {
            delay(1500L)
            // With four stages the index runs 0, 1, 2, 3, 0, so one full cycle takes 6 seconds.
            stageIndex = (stageIndex + 1) % stages.size
        }
    }

    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 1.dp),
        ) {
            Text(
                text = "\uDB81\uDEA9 ${displayName.ifBlank { "AI" }}",
                color = c.colors.secondary,
                fontSize = 8.5.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "generating...",
                color = c.colors.onSurfaceMuted.copy(alpha = 0.6f),
                fontSize = 8.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        
        // Clip and border share the same 6.dp shape so the outline follows the clipped corners,
        // and padding comes last so the content sits inside the border.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(c.colors.surfaceVariant.copy(alpha = 0.65f))
                .border(
                    width = 0.5.dp,
                    color = c.colors.info.copy(alpha = 0.45f),
                    shape = RoundedCornerShape(6.dp),
                )
                .padding(horizontal = 10.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = spinner,
                    color = c.colors.info,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Thinking...",
                        color = c.colors.info,
                        fontSize = 10.5.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = ":: ${stages[stageIndex]}",
                        color = c.colors.onSurfaceMuted,
                        fontSize = 8.5.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}
