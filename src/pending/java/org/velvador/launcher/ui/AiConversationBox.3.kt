package org.velvador.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

// Splits trailing sentence punctuation and unbalanced closing parentheses off a bare URL.
private fun cleanTrailingUrlPunctuation(url: String): Pair<String, String> {
    var cleanUrl = url
    val punctuation = StringBuilder()

    while (cleanUrl.isNotEmpty()) {
        val last = cleanUrl.last()
        if (last in ".,;:!?") {
            punctuation.insert(0, last)
            cleanUrl = cleanUrl.dropLast(1)
        } else if (last == ')') {
            val openCount = cleanUrl.count { it == '(' }
            val closeCount = cleanUrl.count { it == ')' }
            if (openCount < closeCount) {
                punctuation.insert(0, last)
                cleanUrl = cleanUrl.dropLast(1)
            } else {
                break
            }
        } else {
            break
        }
    }
    return cleanUrl to punctuation.toString()
}

fun buildLinkifiedAnnotatedString(text: String, color: Color, linkColor: Color): AnnotatedString {
    val builder = AnnotatedString.Builder()
    var lastIndex = 0

    // The markdown alternative comes first so "[t](url)" is not also taken as a bare URL. Its URL
    // excludes ')', so the first ')' ends the link.
    Regex("""\[([^\]]+)\]\((https?://[^\s\)]+)\)|(https?://\S+)""").findAll(text).forEach { match ->
        val matchStart = match.range.first
        if (matchStart > lastIndex) {
            builder.append(text.substring(lastIndex, matchStart))
        }

        val markdownTitle = match.groups[1]?.value
        val markdownUrl = match.groups[2]?.value
        val bareUrl = match.groups[3]?.value

        val (displayText, linkUrl, trailingPunctuation) = if (markdownTitle != null && markdownUrl != null) {
            // Digit-only titles keep their brackets, so "[1](url)" still reads as a citation
            // "[1]".
            val isDigitOnly = markdownTitle.all { it.isDigit() }
            val normalizedDisplay = if (isDigitOnly) "[$markdownTitle]" else markdownTitle
            Triple(normalizedDisplay, markdownUrl, "")
        } else {
            // Groups 1 and 2 are absent here, so group 3 always matched.
            val rawUrl = bareUrl.orEmpty()
            val (clean, punc) = cleanTrailingUrlPunctuation(rawUrl)
            Triple(clean, clean, punc)
        }

        builder.pushStringAnnotation(tag = "URL", annotation = linkUrl)
        builder.pushStyle(SpanStyle(
            color = linkColor,
            textDecoration = TextDecoration.Underline,
            fontWeight = FontWeight.SemiBold
        ))
        builder.append(displayText)
        builder.pop()
        // Pops run in reverse push order: the style first, then the "URL" annotation.
        builder.pop()

        if (trailingPunctuation.isNotEmpty()) {
            builder.append(trailingPunctuation)
        }

        lastIndex = match.range.last + 1
    }

    if (lastIndex < text.length) {
        builder.append(text.substring(lastIndex))
    }

    return builder.toAnnotatedString()
}

fun parseAiContent(raw: String): ParsedAiContent {
    var mainContent = raw.trim()
    var sources: String? = null
    var assumptions: String? = null

    // Cuts a "[Header: ...]" block out of the text, honouring nested brackets.
    fun extractBalancedBlock(text: String, headerRegex: String): Pair<String?, String> {
        val regex = Regex("""\[\*?\*?$headerRegex\*?\*?\s*""", RegexOption.IGNORE_CASE)
        val match = regex.find(text) ?: return null to text

        val startIndex = match.range.first
        val contentStartIndex = match.range.last + 1

        var depth = 0
        var endIndex = -1

        // Scanning starts on the header's own '[', so depth becomes 1 there and returns to 0 only
        // at its matching ']'. Nested pairs such as "[Sources: [1] a.com]" stay inside the block.
        // If the brackets never balance, endIndex stays -1 and the text is returned unchanged.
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

        if (endIndex != -1) {
            val blockContent = text.substring(contentStartIndex, endIndex).trim()
            val beforeBlock = text.substring(0, startIndex).trimEnd()
            val afterBlock = text.substring(endIndex + 1).trimStart()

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

    // Sources are cut first, and assumptions are searched in the already-shortened text.
    val (srcMatch, strippedAfterSrc) = extractBalancedBlock(mainContent, "Sources?:")
    if (srcMatch != null) {
        sources = srcMatch
        mainContent = strippedAfterSrc
    }

    val (assMatch, strippedAfterAss) = extractBalancedBlock(mainContent, "Assumptions?:")
    if (assMatch != null) {
        assumptions = assMatch
        mainContent = strippedAfterAss
    }

    if (sources == null || assumptions == null) {
        val mainLines = mainContent.lines()
        val sourcesStartIdx = mainLines.indexOfFirst { line ->
            val trimmed = line.trim().removePrefix("**").removePrefix("*").removePrefix("__").removePrefix("_").trim()
            trimmed.startsWith("Sources:", ignoreCase = true) || trimmed.startsWith("Source:", ignoreCase = true)
        }
        val assumptionsStartIdx = mainLines.indexOfFirst { line ->
            val trimmed = line.trim().removePrefix("**").removePrefix("*").removePrefix("__").removePrefix("_").trim()
            trimmed.startsWith("Assumptions:", ignoreCase = true) || trimmed.startsWith("Assumption:", ignoreCase = true)
        }

        // Text is cut at the earliest header line of either kind. Every line from there on leaves
        // the main content, even if that header was already bracket-extracted.
        val splitIdx = listOf(sourcesStartIdx, assumptionsStartIdx).filter { it != -1 }.minOrNull() ?: -1
        if (splitIdx >= 0) {
            val remainingLines = mainLines.subList(0, splitIdx)
            val extractedLines = mainLines.subList(splitIdx, mainLines.size)

            val srcBuffer = StringBuilder()
            val assBuffer = StringBuilder()
            var state = "none"

            for (line in extractedLines) {
                val trimmed = line.trim().removePrefix("**").removePrefix("*").removePrefix("__").removePrefix("_").trim()

                if (trimmed.startsWith("Sources:", ignoreCase = true) || trimmed.startsWith("Source:", ignoreCase = true)) {
                    state = "sources"
                    // A bare "**Sources:**" leaves only "**" after the colon, which is stripped,
                    // so nothing is added.
                    val valPart = trimmed.substringAfter(":").trim().removeSuffix("**").removeSuffix("*").trim()
                    if (valPart.isNotBlank()) srcBuffer.append(valPart)
                } else if (trimmed.startsWith("Assumptions:", ignoreCase = true) || trimmed.startsWith("Assumption:", ignoreCase = true)) {
                    state = "assumptions"
                    val valPart = trimmed.substringAfter(":").trim().removeSuffix("**").removeSuffix("*").trim()
                    if (valPart.isNotBlank()) assBuffer.append(valPart)
                } else {
                    if (state == "sources" && line.isNotBlank()) {
                        if (srcBuffer.isNotEmpty()) srcBuffer.append("\n")
                        srcBuffer.append(line.trim())
                    } else if (state == "assumptions" && line.isNotBlank()) {
                        if (assBuffer.isNotEmpty()) assBuffer.append("\n")
                        assBuffer.append(line.trim())
                    }
                }
            }

            // Line-based values fill only fields the bracket pass left null.
            if (sources == null && srcBuffer.isNotBlank()) sources = srcBuffer.toString().trim()
            if (assumptions == null && assBuffer.isNotBlank()) assumptions = assBuffer.toString().trim()

            mainContent = remainingLines.joinToString("\n").trim()
        }
    }

    // If stripping leaves nothing, the whole trimmed input is shown as the main content.
    return ParsedAiContent(
        mainContent.ifBlank { raw.trim() },
        sources?.takeIf { it.isNotBlank() },
        assumptions?.takeIf { it.isNotBlank() }
    )
}
