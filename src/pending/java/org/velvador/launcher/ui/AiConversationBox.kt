package org.velvador.launcher.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.AiChatMessage
import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.theme.VelvadorTheme

// AI chat panel: a header with the model label, status and the clear, minimize and close
// controls, followed by the message list or the empty-state suggestions.
@Composable
fun AiConversationBox(
    messages: List<AiChatMessage>,
    isThinking: Boolean,
    activeModel: String,
    activeProvider: AiModelProvider,
    onMinimize: () -> Unit,
    onClose: () -> Unit,
    onClear: () -> Unit,
    onSuggestion: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val theme = VelvadorTheme.current
    val context = LocalContext.current
    // List state is held at this level so the scroll effect above can drive the same list the
    // LazyColumn renders.
    val listState = rememberLazyListState()

    // Scroll to the newest entry when messages arrive or the thinking state changes
    LaunchedEffect(messages.size, isThinking) {
        // Index of the last row: one past the messages when the thinking row is shown. With 3
        // messages and thinking on this is 3, the indicator; with no messages and no thinking it
        // is coerced from -1 up to 0.
        val targetIndex = (messages.size + (if (isThinking) 1 else 0) - 1).coerceAtLeast(0)
        if (targetIndex >= 0) {
            // The effect restarts whenever the message count or thinking flag changes, cancelling
            // any scroll still running from the previous key pair.
            listState.animateScrollToItem(targetIndex)
        }
    }

    // Pulsing alpha for the thinking indicator
    val infiniteTransition = rememberInfiniteTransition(label = "thinkingPulse")
    // Alpha runs 0.35 to 1.0 over 600 ms, then back, for a 1.2 s cycle. The transition lives while
    // this panel is composed and its current value is passed into the indicator.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )

    // Modifier order matters: the first padding sits outside the clip and acts as a margin, clip
    // comes before background so the fill gets rounded corners, and the last padding insets the
    // content inside the border.
    Column(
        modifier = modifier
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(theme.colors.surface.copy(alpha = 0.94f))
            .border(1.dp, theme.colors.border, RoundedCornerShape(8.dp))
            .padding(6.dp),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Active model status
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.colors.primary.copy(alpha = 0.15f))
                        .border(0.5.dp, theme.colors.primary, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    // ifBlank covers both empty and whitespace-only names, falling back to the
                    // provider's label.
                    Text(
                        text = "\udb81\udea9 ${activeModel.ifBlank { activeProvider.label }}",
                        color = theme.colors.primary,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                // Agent thinking state label
                if (isThinking) {
                    Text(
                        text = "• Thinking...",
                        color = theme.colors.info,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    Text(
                        text = "● Online",
                        color = theme.colors.success,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The clear control only appears when there is something to clear.
                if (messages.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp))
                            .background(theme.colors.surfaceVariant)
                            .clickable(onClick = onClear)
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = "CLR",
                            color = theme.colors.onSurfaceMuted,
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(theme.colors.surfaceVariant)
                        .clickable(onClick = onMinimize)
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = "─ MIN",
                        color = theme.colors.secondary,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    )
                }

                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(theme.colors.surfaceVariant)
                        .clickable(onClick = onClose)
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = "✕",
                        color = theme.colors.error,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // Message List
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // The suggestions replace the list only when there are no messages and no request is
            // pending. A pending first request shows the list with just the thinking row.
            if (messages.isEmpty() && !isThinking) {
                // Empty state with suggested prompts
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = ":: AI AGENT ::",
                        color = theme.colors.primary,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Ask questions, launch apps, or run device actions.",
                        color = theme.colors.onSurfaceMuted,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(top = 2.dp, bottom = 8.dp)
                    )
                    
                    // Suggested prompts
                    val samples = listOf(
                        "What is my battery and RAM?",
                        "Set a timer for 10 minutes",
                        "Explain Linux cgroups",
                        "What's the weather today?"
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each chip passes its text unchanged to onSuggestion, which does nothing
                        // unless a handler is supplied.
                        samples.forEach { sample ->
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(theme.colors.surfaceVariant.copy(alpha = 0.6f))
                                    .border(0.5.dp, theme.colors.border, RoundedCornerShape(4.dp))
                                    .clickable { onSuggestion(sample) }
                                    .padding(horizontal = 8.dp, vertical = 3.dp)
                            ) {
                                Text(
                                    text = "❯ $sample",
                                    color = theme.colors.secondary,
                                    fontSize = 9.sp,
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            } else {
                // Render items in list order
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Rows are keyed by message id, so ids must be unique within the list; a
                    // duplicate key makes LazyColumn throw. Stable keys also keep each row's state
                    // when messages are inserted or removed.
                    items(
                        count = messages.size,
                        key = { index -> messages[index].id }
                    ) { index ->
                        val msg = messages[index]
                        // The composition's context is read once above and shared with every
                        // message row.
                        ChatMessageItem(message = msg, context = context)
                    }
                    
                    // Thinking item appended at the end
                    if (isThinking) {
                        // This fixed key must never equal a message id. The row is always emitted
                        // after every message, so its index equals messages.size, the index the
                        // scroll effect targets.
                        item(key = "thinking_indicator") {
                            ThinkingIndicator(
                                activeModel = activeModel,
                                pulseAlpha = pulseAlpha
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pulsing row shown at the end of the list while a reply is pending. It takes the alpha as a
 * parameter instead of owning an animation.
 */
@Composable
private fun ThinkingIndicator(
    activeModel: String,
    pulseAlpha: Float,
) {
    val theme = VelvadorTheme.current
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // This glyph fades through the alpha modifier, which also fades anything drawn in this
        // Text.
        Text(
            text = "▝▒▒",
            color = theme.colors.info,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.alpha(pulseAlpha)
        )
        
        // Here the fade is applied to the text colour alone, and a blank model name falls back to
        // "agent" rather than the provider label used in the header.
        Text(
            text = "${activeModel.ifBlank { "agent" }} is thinking...",
            color = theme.colors.onSurfaceMuted.copy(alpha = pulseAlpha),
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontStyle = FontStyle.Italic
        )
    }
}
