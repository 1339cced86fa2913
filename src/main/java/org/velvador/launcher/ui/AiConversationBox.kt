/*
 * Renders the AI chat panel and the text helpers its message bubbles rely on. AiConversationBox
 * draws a header, then either clickable prompt suggestions or a lazy list of ChatBubble items
 * followed by a pulsing ThinkingIndicator, and scrolls to the last item whenever the message count
 * or the thinking flag changes. For AI replies that are not errors, ChatBubble passes the text to
 * parseAiContent, which moves Sources and Assumptions sections out of the body. The body and
 * sources then go to LinkifiedText, which uses buildLinkifiedAnnotatedString to turn Markdown
 * links and bare URLs into tagged, tappable spans. The caller owns all state: messages and
 * isThinking come in as parameters, and every user action leaves through a callback.
 */
package org.velvador.launcher.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.velvador.launcher.model.AiChatMessage
import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.model.ChatSender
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
    // The context is read here so the copy lambdas built inside the list can reach the clipboard
    // service.
    val theme = VelvadorTheme.current
    val context = LocalContext.current
    // The same list state feeds both the auto-scroll effect below and the LazyColumn, so the
    // scroll call moves the list that is actually on screen.
    val listState = rememberLazyListState()

    // Scroll to the newest entry when messages arrive or the thinking state changes
    LaunchedEffect(messages.size, isThinking) {
        // This is the index of the last item, counting the thinking row when it is present. With 3
        // messages while thinking it is 3, the indicator row. With 3 messages and no thinking it
        // is 2. An empty list gives -1, which is coerced to 0.
        val targetIndex = (messages.size + (if (isThinking) 1 else 0) - 1).coerceAtLeast(0)
        if (targetIndex >= 0) {
            // The effect is keyed on the message count, not on message contents, so a message
            // edited in place at the same count does not scroll the list.
            listState.animateScrollToItem(targetIndex)
        }
    }

    // Pulsing alpha for the thinking indicator
    val infiniteTransition = rememberInfiniteTransition(label = "thinkingPulse")
    // The alpha swings from 0.35 to 1.0 and back, 600 ms each way. The transition runs for as long
    // as this box is composed, whether or not isThinking is set. Its value is passed down so the
    // glyph and the label pulse in step.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )

    // Order matters: the outer padding sits outside the rounded clip, then background and border
    // are drawn on the clipped shape, and the last padding insets the content inside the border.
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
            // The left group holds the model badge and the status label. The right group holds the
            // action buttons, and SpaceBetween pushes the two groups apart.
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
                    // The badge shows activeModel, or the provider's label when the model string
                    // is blank. It is cut to one line with an ellipsis.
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
                    // The status label depends only on isThinking. "Online" is shown whenever no
                    // reply is pending and does not reflect any connection check.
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

            // These buttons only call back to the caller. The box does not clear, hide or close
            // anything by itself.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // CLR appears only when there are messages, so an empty panel never offers a clear
                // action.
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
                
                // Minimize and close are always shown. What each one does is up to the onMinimize
                // and onClose handlers.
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
            // The empty state appears only with no messages and no pending reply. Thinking with
            // zero messages still takes the list branch, so the indicator row is visible.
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
                    // Each suggestion sends its exact sample text to onSuggestion. With the
                    // default empty lambda, tapping one does nothing.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        samples.forEach { sample ->
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(theme.colors.surfaceVariant.copy(alpha = 0.6f))
                                    .border(0.5.dp, theme.colors.border, RoundedCornerShape(4.dp))
                                    .clickable { onSuggestion(sample) }
                                    .padding(horizontal = 8.dp, vertical = 3.dp)
                            ) {
                                // Each sample is held to a single line with an ellipsis, so a long
                                // prompt cannot widen the chip column.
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
                    // Items are keyed by message id, so ids must be unique within the list.
                    // LazyColumn rejects duplicate keys, and stable keys keep each bubble's
                    // remembered parse result attached to the right message.
                    items(
                        count = messages.size,
                        key = { index -> messages[index].id }
                    ) { index ->
                        val msg = messages[index]
                        // Copy places the raw message content on the clipboard under the label "AI
                        // message", before any Sources or Assumptions split. It does this for user
                        // messages as well.
                        ChatBubble(message = msg, onCopy = {
                            val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("AI message", msg.content))
                        })
                    }
                    
                    // Thinking item appended at the end
                    if (isThinking) {
                        // The string key must stay distinct from every message id, or the
                        // indicator row would collide with a message item.
                        item(key = "thinking_indicator") {
                            // The row is appended after all messages, which is why the scroll
                            // target above adds one when isThinking is true.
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
 * Draws the pulsing row shown at the bottom of the list while a reply is pending. It runs no
 * animation of its own and relies on the pulseAlpha value owned by AiConversationBox.
 */
@Composable
private fun ThinkingIndicator(
    activeModel: String,
    pulseAlpha: Float,
) {
    // Only the colors are read from the theme. Size and font are fixed here.
    val theme = VelvadorTheme.current
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The glyph fades through the alpha modifier, which dims the whole drawn text.
        Text(
            text = "▝▒▒",
            color = theme.colors.info,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.alpha(pulseAlpha)
        )
        
        // The label fades through the alpha of its text color instead of a modifier. Its name
        // falls back to "agent" when the model string is blank.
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

// --------------------------------------------------------------------------
// Animated thinking spinner
// --------------------------------------------------------------------------

/**
 * Returns a braille spinner Unicode frame, cycled at [intervalMs]:
 *   ⠋⠙⠹⠸⠼⠴⠦⠧⠇⠏
 */
@Composable
fun rememberBrailleSpinner(intervalMs: Long = 80L): String {
    // The ten frames are remembered so the list is built once per composition.
    val frames = remember { listOf("⠋","⠙","⠹","⠸","⠼","⠴","⠦","⠧","⠇","⠏") }
    // The index lives in state, so each write recomposes the caller with the new frame.
    var frameIndex by remember { mutableIntStateOf(0) }
    // Keyed on Unit, the loop starts once when this enters composition and keeps the interval it
    // started with. It is cancelled when the caller leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(intervalMs)
            // The modulo wraps the last frame back to the first. For example, index 9 becomes 0
            // with ten frames.
            frameIndex = (frameIndex + 1) % frames.size
        }
    }
    // The caller gets a plain string each frame and has to draw it itself.
    return frames[frameIndex]
}

/**
 * Returns animated dots that cycle: `.` → `..` → `...` → `....` → `.`
 */
@Composable
fun rememberAnimatedDots(intervalMs: Long = 300L): String {
    // There are four entries, so the text grows to four dots and then restarts at one.
    val dots = remember { listOf(".", "..", "...", "....") }
    var index by remember { mutableIntStateOf(0) }
    // Like the spinner, this loop starts once and keeps its first interval until the caller leaves
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(intervalMs)
            // The modulo wraps index 3 back to 0 with four entries.
            index = (index + 1) % dots.size
        }
    }
    // Each tick returns the current string, and the state write recomposes the caller.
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
    // The context is needed to start the viewing activity and to show the failure toast.
    val context = LocalContext.current

    // The annotated string is rebuilt only when the text or either color changes. Font size,
    // weight and line height go through the TextStyle below, so they are not keys.
    val annotatedString = remember(text, color, linkColor) {
        buildLinkifiedAnnotatedString(text, color, linkColor)
    }

    // ClickableText reports the character offset of the tap, and that offset is matched against
    // the "URL" annotations added by buildLinkifiedAnnotatedString.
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
                // A collapsed query at the offset just after a link's last character may find
                // nothing. For example, if a tap at offset 10 finds no annotation, the retry at 9
                // picks up a link spanning characters 4 to 9. The step to the right is tried only
                // at offset 0.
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
                    // The annotation holds the link target, not the displayed text. For a Markdown
                    // link this is the URL in parentheses. NEW_TASK is added because the context
                    // here is not required to be an Activity.
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // startActivity throws when no installed app can handle the intent. The catch
                    // turns that failure into a short toast instead of a crash.
                    context.startActivity(browserIntent)
                } catch (e: Exception) {
                    // The toast echoes the failing link target so the user can see what could not
                    // be opened.
                    Toast.makeText(context, "Cannot open link: ${annotation.item}", Toast.LENGTH_SHORT).show()
                }
            } else if (onClick != null) {
                // Taps that land off any link fall through to onClick. Both callers in this file
                // pass null, so those taps do nothing.
                onClick()
            }
        },
    )
}

// Splits trailing sentence punctuation and unbalanced closing parentheses off a bare URL.
private fun cleanTrailingUrlPunctuation(url: String): Pair<String, String> {
    var cleanUrl = url
    val punctuation = StringBuilder()

    while (cleanUrl.isNotEmpty()) {
        val last = cleanUrl.last()
        if (last in ".,;:!?") {
            // Each character is inserted at the front, so the punctuation keeps its original
            // left-to-right order.
            punctuation.insert(0, last)
            cleanUrl = cleanUrl.dropLast(1)
        } else if (last == ')') {
            // Parentheses are counted across the whole remaining URL, not just its tail, so a ')'
            // matched by any '(' earlier in the URL stays.
            val openCount = cleanUrl.count { it == '(' }
            val closeCount = cleanUrl.count { it == ')' }
            if (openCount < closeCount) {
                punctuation.insert(0, last)
                cleanUrl = cleanUrl.dropLast(1)
            } else {
                // A balanced ')' is treated as part of the URL and ends the trimming.
                break
            }
        } else {
            break
        }
    }
    // The first value is used both as the link target and as the displayed text. The second value
    // is appended as plain text after the link.
    return cleanUrl to punctuation.toString()
}

/**
 * Copies the text into an AnnotatedString, turning each link into an underlined, tagged span and
 * keeping everything between links as plain text in its original order. The color parameter is not
 * applied here. LinkifiedText supplies the base color through its TextStyle.
 */
fun buildLinkifiedAnnotatedString(text: String, color: Color, linkColor: Color): AnnotatedString {
    val builder = AnnotatedString.Builder()
    // This marks the first character not yet copied. Everything before it has already been
    // appended as plain text or as a link.
    var lastIndex = 0

    Regex("""\[([^\]]+)\]\((https?://[^\s\)]+)\)|(https?://\S+)""").findAll(text).forEach { match ->
        val matchStart = match.range.first
        // This copies the plain text between the previous match and this one. Adjacent matches
        // skip it.
        if (matchStart > lastIndex) {
            builder.append(text.substring(lastIndex, matchStart))
        }

        // Exactly one alternative matches. Groups 1 and 2 are set together for a Markdown link,
        // and group 3 alone for a bare URL.
        val markdownTitle = match.groups[1]?.value
        val markdownUrl = match.groups[2]?.value
        val bareUrl = match.groups[3]?.value

        val (displayText, linkUrl, trailingPunctuation) = if (markdownTitle != null && markdownUrl != null) {
            // An empty title cannot match, so this check always sees at least one character.
            val isDigitOnly = markdownTitle.all { it.isDigit() }
            val normalizedDisplay = if (isDigitOnly) "[$markdownTitle]" else markdownTitle
            Triple(normalizedDisplay, markdownUrl, "")
        } else {
            // Group 3 is always present in this branch, so orEmpty never produces an empty link
            // here.
            val rawUrl = bareUrl.orEmpty()
            val (clean, punc) = cleanTrailingUrlPunctuation(rawUrl)
            // A Markdown link keeps any punctuation inside its title. Only bare URLs have
            // punctuation trimmed and appended after the span.
            Triple(clean, clean, punc)
        }

        // The "URL" tag must match the tag LinkifiedText searches for on tap. The annotation is
        // pushed before the style, and the two pops that follow close both.
        builder.pushStringAnnotation(tag = "URL", annotation = linkUrl)
        builder.pushStyle(SpanStyle(
            color = linkColor,
            textDecoration = TextDecoration.Underline,
            fontWeight = FontWeight.SemiBold
        ))
        builder.append(displayText)
        builder.pop()
        builder.pop()

        // Trailing punctuation goes outside the span, so it is neither underlined nor tappable.
        if (trailingPunctuation.isNotEmpty()) {
            builder.append(trailingPunctuation)
        }

        // range.last is inclusive, so adding one moves past the whole match, including a Markdown
        // link's closing parenthesis.
        lastIndex = match.range.last + 1
    }

    // This copies whatever follows the final match. With no matches at all, the whole text is
    // copied unchanged.
    if (lastIndex < text.length) {
        builder.append(text.substring(lastIndex))
    }

    // The result is the string that LinkifiedText remembers and searches on each tap.
    return builder.toAnnotatedString()
}

/**
 * Splits an AI reply into body, sources and assumptions in two passes. Bracketed blocks such as
 * "[Sources: ...]" are cut out first, and if either section is still missing, header lines such as
 * "Sources:" near the end are split off. Every part is trimmed, and empty sections come back as
 * null.
 */
fun parseAiContent(raw: String): ParsedAiContent {
    // Trimming first means a reply that begins with a bracketed block has no leading whitespace
    // before its '['.
    var mainContent = raw.trim()
    var sources: String? = null
    var assumptions: String? = null

    // Cuts a "[Header: ...]" block out of the text, honouring nested brackets.
    fun extractBalancedBlock(text: String, headerRegex: String): Pair<String?, String> {
        // The pattern allows up to two asterisks on each side of the header and matches
        // case-insensitively. "Sources?:" matches both "Source:" and "Sources:", so "[**Sources:**
        // a, b]" is found.
        val regex = Regex("""\[\*?\*?$headerRegex\*?\*?\s*""", RegexOption.IGNORE_CASE)
        // With no header, the text comes back unchanged with a null block. Only the first
        // occurrence is ever considered.
        val match = regex.find(text) ?: return null to text

        val startIndex = match.range.first
        val contentStartIndex = match.range.last + 1

        var depth = 0
        var endIndex = -1

        for (i in startIndex until text.length) {
            when (text[i]) {
                '[' -> depth++
                ']' -> {
                    depth--
                    if (depth == 0) {
                        endIndex = i
                        break
                    }
                }
            }
        }

        // If the brackets never balance, nothing is removed and the text is returned as found.
        if (endIndex != -1) {
            val blockContent = text.substring(contentStartIndex, endIndex).trim()
            val beforeBlock = text.substring(0, startIndex).trimEnd()
            val afterBlock = text.substring(endIndex + 1).trimStart()

            // The text on both sides of the block is joined with one newline, so removing a block
            // from mid-reply does not fuse two paragraphs.
            val cleanedText = if (beforeBlock.isNotEmpty() && afterBlock.isNotEmpty()) {
                "$beforeBlock\n$afterBlock"
            } else if (beforeBlock.isNotEmpty()) {
                beforeBlock
            } else {
                afterBlock
            }

            return blockContent to cleanedText.trim()
        }

        return null to text
    }

    // Sources are taken first, and the assumptions search runs on the text left after that
    // removal.
    val (srcMatch, strippedAfterSrc) = extractBalancedBlock(mainContent, "Sources?:")
    if (srcMatch != null) {
        sources = srcMatch
        mainContent = strippedAfterSrc
    }

    val (assumptionsMatch, strippedAfterAssumptions) = extractBalancedBlock(mainContent, "Assumptions?:")
    if (assumptionsMatch != null) {
        assumptions = assumptionsMatch
        mainContent = strippedAfterAssumptions
    }

    // The line-based pass runs whenever either section is still missing, even if the other one
    // came from a bracketed block.
    if (sources == null || assumptions == null) {
        val mainLines = mainContent.lines()
        // One leading bold or italic marker is removed before the header test, so "**Sources:**"
        // and "_Assumption:" are both recognised.
        val sourcesStartIdx = mainLines.indexOfFirst { line ->
            val trimmed = line.trim().removePrefix("**").removePrefix("*").removePrefix("__").removePrefix("_").trim()
            trimmed.startsWith("Sources:", ignoreCase = true) || trimmed.startsWith("Source:", ignoreCase = true)
        }
        val assumptionsStartIdx = mainLines.indexOfFirst { line ->
            val trimmed = line.trim().removePrefix("**").removePrefix("*").removePrefix("__").removePrefix("_").trim()
            trimmed.startsWith("Assumptions:", ignoreCase = true) || trimmed.startsWith("Assumption:", ignoreCase = true)
        }

        val splitIdx = listOf(sourcesStartIdx, assumptionsStartIdx).filter { it != -1 }.minOrNull() ?: -1
        if (splitIdx >= 0) {
            // These sub-lists are views of mainLines, read before mainContent is replaced.
            val remainingLines = mainLines.subList(0, splitIdx)
            val extractedLines = mainLines.subList(splitIdx, mainLines.size)

            val srcBuffer = StringBuilder()
            val assumptionsBuffer = StringBuilder()
            // The first extracted line is always a header, so "none" only holds until that line is
            // read.
            var state = "none"

            for (line in extractedLines) {
                val trimmed = line.trim().removePrefix("**").removePrefix("*").removePrefix("__").removePrefix("_").trim()

                if (trimmed.startsWith("Sources:", ignoreCase = true) || trimmed.startsWith("Source:", ignoreCase = true)) {
                    state = "sources"
                    // This keeps what follows the first colon on the header line, so "Sources:
                    // docs" starts the buffer with "docs".
                    val valPart = trimmed.substringAfter(":").trim().removeSuffix("**").removeSuffix("*").trim()
                    if (valPart.isNotBlank()) srcBuffer.append(valPart)
                } else if (trimmed.startsWith("Assumptions:", ignoreCase = true) || trimmed.startsWith("Assumption:", ignoreCase = true)) {
                    state = "assumptions"
                    val valPart = trimmed.substringAfter(":").trim().removeSuffix("**").removeSuffix("*").trim()
                    if (valPart.isNotBlank()) assumptionsBuffer.append(valPart)
                } else {
                    // Non-blank continuation lines are trimmed and joined with newlines under the
                    // section most recently opened. Blank lines are dropped.
                    if (state == "sources" && line.isNotBlank()) {
                        if (srcBuffer.isNotEmpty()) srcBuffer.append("\n")
                        srcBuffer.append(line.trim())
                    } else if (state == "assumptions" && line.isNotBlank()) {
                        if (assumptionsBuffer.isNotEmpty()) assumptionsBuffer.append("\n")
                        assumptionsBuffer.append(line.trim())
                    }
                }
            }

            // Results from bracketed blocks take precedence. The footer lines are still removed
            // from the body, so a duplicate footer section found here is discarded.
            if (sources == null && srcBuffer.isNotBlank()) sources = srcBuffer.toString().trim()
            if (assumptions == null && assumptionsBuffer.isNotBlank()) assumptions = assumptionsBuffer.toString().trim()

            // The body becomes only the lines above the earliest header.
            mainContent = remainingLines.joinToString("\n").trim()
        }
    }

    // If stripping leaves nothing, for example a reply that is only a Sources block, the body
    // falls back to the whole trimmed reply, which then also appears in the sections. Blank
    // sections become null.
    return ParsedAiContent(
        mainContent.ifBlank { raw.trim() },
        sources?.takeIf { it.isNotBlank() },
        assumptions?.takeIf { it.isNotBlank() }
    )
}

/**
 * Draws one message with a header showing the sender, time and a COPY button. Non-error AI replies
 * are parsed into a body plus optional Assumptions and Sources boxes with links. User messages and
 * error replies are shown as plain, tappable text.
 */
@Composable
private fun ChatBubble(
    message: AiChatMessage,
    onCopy: () -> Unit,
) {
    val t = VelvadorTheme.current
    // This flag sets the alignment, header label, colors and whether the content is parsed.
    val isUser = message.sender == ChatSender.USER

    // User messages align to the end and everything else to the start. Each bubble is 95% wide, so
    // the alignment shows as a small offset.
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
            // The AI label uses the message's model name, or "AI" when it is null.
            Text(
                text = if (isUser) "❯ YOU" else "\uDB81\uDEA9 ${message.modelName ?: "AI"}",
                color = if (isUser) t.colors.primary else t.colors.secondary,
                fontSize = 8.5.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
            )
            // The time is taken as already formatted on the message.
            Text(
                text = message.formattedTime,
                color = t.colors.onSurfaceMuted.copy(alpha = 0.6f),
                fontSize = 8.sp,
                fontFamily = FontFamily.Monospace,
            )
            // The weighted spacer takes up the free width and pushes COPY to the end of the header
            // row.
            Spacer(Modifier.weight(1f))
            // Every bubble has a COPY button, including user messages and errors.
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
            // Parsing is remembered per content string, so the split is redone only when the text
            // changes, for example as a reply grows.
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
                // The body gets no onClick, so taps off links do nothing here, unlike the plain
                // bubble, where any tap copies.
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
                // Assumptions are drawn before sources and only when their text is not blank.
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
                            // Assumptions are drawn as plain text, so links in them are not
                            // tappable.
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
                // Sources go through LinkifiedText in the info color, so Markdown and bare links
                // stay tappable.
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
            // This branch covers user messages and AI error replies. For AI messages the else
            // colors apply only to errors, hence the error-tinted border.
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
                // The raw content is shown without parsing or linkifying, in the error color for
                // failures.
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

/**
 * Monospace "AI is thinking" bubble with an animated braille spinner and a
 * rotating analysis stage.
 */
@Composable
private fun ThinkingBubble(displayName: String, bottomTailBias: Float) {
    // Draws a bubble with the display name, a braille spinner and a status line that cycles
    // through fixed stage texts. The spinner and the stage each run their own loop, so they
    // advance independently.
    val c = VelvadorTheme.current

    // The spinner advances every 80 ms, much faster than the stage text.
    val spinner = rememberBrailleSpinner(80L)

    // The stages are fixed strings shown in turn and are not tied to any real progress.
    val stages = remember {
        listOf(
            "Analyzing prompt & context",
            "Consulting local knowledge base",
            "Evaluating sources & assumptions",
            "Synthesizing monospace response",
        )
    }
    // The stage index is kept in state, so each change recomposes the bubble with the next text.
    var stageIndex by remember { mutableIntStateOf(0) }
    // Advance to the next stage every 1.5 seconds, wrapping around.
    LaunchedEffect(Unit) {
        while (true) {
            // Each stage stays up for 1.5 seconds, so the four stages cycle every 6 seconds.
            delay(1500L)
            // The modulo wraps from the last stage back to the first.
            stageIndex = (stageIndex + 1) % stages.size
        }
    }

    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 1.dp),
        ) {
            // The name falls back to "AI" when displayName is blank.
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
                // The spinner frame is the string returned by rememberBrailleSpinner, drawn larger
                // than the text beside it.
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
                    // The stage text is read by index, and that index always stays within the four
                    // stages.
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
