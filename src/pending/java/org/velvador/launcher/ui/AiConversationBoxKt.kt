package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.AiChatMessage
import org.velvador.launcher.model.ChatSender
import org.velvador.launcher.theme.VelvadorTheme

/**
 * Draws one chat message with a header and a bubble. Only AI replies that are not errors get
 * parsed into body, assumptions and sources. User and error messages show their raw content
 * unchanged.
 */
@Composable
private fun ChatBubble(
    message: AiChatMessage,
    onCopy: () -> Unit,
) {
    val t = VelvadorTheme.current
    val isUser = message.sender == ChatSender.USER

    // Header and bubble both take 95% of the width. Aligning them to End or Start leaves a small
    // gap on the other side, so user and AI messages sit on opposite edges.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .padding(horizontal = 2.dp, vertical = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // When modelName is null the header falls back to the label "AI". The leading glyph is
            // written as an escaped surrogate pair.
            Text(
                text = if (isUser) "❯ YOU" else "\uDB81\uDEA9 ${message.modelName ?: "AI"}",
                color = if (isUser) t.colors.primary else t.colors.secondary,
                fontSize = 8.5.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = message.formattedTime,
                color = t.colors.onSurfaceMuted.copy(alpha = 0.6f),
                fontSize = 8.sp,
                fontFamily = FontFamily.Monospace,
            )
            // This weighted spacer takes up the leftover width, which pushes the COPY chip to the
            // trailing edge of the header.
            Spacer(Modifier.weight(1f))
            // Clip comes before background so the fill follows the rounded shape. Clickable comes
            // before padding so the padding also counts as part of the touch area.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(t.colors.surfaceVariant.copy(alpha = 0.5f))
                    .border(0.5.dp, t.colors.border.copy(alpha = 0.5f), RoundedCornerShape(3.dp))
                    .clickable(onClick = onCopy)
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            ) {
                Text(
                    text = "COPY",
                    color = t.colors.onSurfaceMuted,
                    fontSize = 7.5.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Content
        if (!isUser && !message.isError) {
            // Keyed on content, so a recomposition reuses the parsed result until the message text
            // actually changes.
            val parsed = remember(message.content) { parseAiContent(message.content) }
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.95f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(t.colors.surfaceVariant.copy(alpha = 0.75f))
                    .border(0.5.dp, t.colors.border, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The parsed body can hold links, so it goes through LinkifiedText instead of
                // plain Text.
                LinkifiedText(
                    text = parsed.body,
                    modifier = Modifier.fillMaxWidth(),
                    color = t.colors.onSurface,
                    linkColor = t.colors.primary,
                    fontSize = 10.5.sp,
                    lineHeight = 14.sp,
                    fontFamily = FontFamily.Monospace,
                    onClick = null,
                )
                // A null or blank assumptions section is skipped, so no empty warning box is
                // drawn.
                parsed.assumptions?.takeIf { it.isNotBlank() }?.let { assumptions ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(4.dp))
                            .background(t.colors.warning.copy(alpha = 0.12f))
                            .border(
                                1.dp,
                                t.colors.warning.copy(alpha = 0.7f),
                                RoundedCornerShape(4.dp),
                            )
                            .padding(horizontal = 6.dp, vertical = 5.dp),
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    text = "\u26A0 ASSUMPTIONS",
                                    color = t.colors.warning,
                                    fontSize = 8.5.sp,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            Text(
                                text = assumptions,
                                color = t.colors.onSurface,
                                fontSize = 9.sp,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = 12.sp,
                            )
                        }
                    }
                }
                // Sources follow the same rule: if null or blank, no box is drawn. When present,
                // they render below the assumptions.
                parsed.sources?.takeIf { it.isNotBlank() }?.let { sources ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(4.dp))
                            .background(t.colors.info.copy(alpha = 0.08f))
                            .border(
                                0.5.dp,
                                t.colors.info.copy(alpha = 0.45f),
                                RoundedCornerShape(4.dp),
                            )
                            .padding(horizontal = 6.dp, vertical = 5.dp),
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    text = "\uDB80\uDE19 SOURCES",
                                    color = t.colors.info,
                                    fontSize = 8.5.sp,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            LinkifiedText(
                                text = sources,
                                modifier = Modifier.fillMaxWidth(),
                                color = t.colors.onSurfaceMuted,
                                linkColor = t.colors.info,
                                fontSize = 8.5.sp,
                                lineHeight = 11.5.sp,
                                fontFamily = FontFamily.Monospace,
                                onClick = null,
                            )
                        }
                    }
                }
            }
        } else {
            // User and error messages use this plain bubble. The whole bubble is clickable and
            // calls onCopy, which the parsed AI bubble above never does. The border is primary for
            // user messages and error otherwise, because an AI message only reaches this branch
            // when isError is true.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.95f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        if (isUser) t.colors.primary.copy(alpha = 0.12f)
                        else t.colors.surfaceVariant.copy(alpha = 0.75f),
                    )
                    .border(
                        0.5.dp,
                        if (isUser) t.colors.primary.copy(alpha = 0.35f)
                        else t.colors.error.copy(alpha = 0.6f),
                        RoundedCornerShape(6.dp),
                    )
                    .clickable(onClick = onCopy)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                // Only the text of error messages turns to the error color. User text keeps
                // onSurface, and its primary tint comes only from the background and border.
                Text(
                    text = message.content,
                    color = if (message.isError) t.colors.error else t.colors.onSurface,
                    fontSize = 10.5.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}
