/*
 * Holds a snapshot of accumulated AI request counters and token totals and turns it into display
 * text. formatBadge picks a model name (the last recorded one, else the caller's), strips it down
 * and builds a one-line badge, using formatCompactTokens for the token count. formatDetailedReport
 * builds a multi-line report from getSuccessRate and fixed fallback names for a blank provider or
 * model. Every field defaults to zero or empty, so a default instance renders as "no usage yet".
 */
package org.velvador.launcher.service

import java.util.Locale

/**
 * Plain Kotlin data container for compiled AI usage statistics.
 */
data class AiUsageStats(
    val totalRequests: Long = 0L,
    val successfulRequests: Long = 0L,
    val failedRequests: Long = 0L,
    val promptTokens: Long = 0L,
    val candidateTokens: Long = 0L,
    val totalTokens: Long = 0L,
    val lastLatencyMs: Long = 0L,
    val lastModel: String = "",
    val lastProvider: String = "",
    val lastTimestamp: Long = 0L
) {
    /** Calculates the success rate of recorded requests. */
    fun getSuccessRate(): Int {
        // With no requests the rate is reported as 100 instead of dividing by zero; integer
        // division truncates, so 2 ok of 3 gives 66.
        return if (totalRequests > 0) {
            ((successfulRequests * 100) / totalRequests).toInt()
        } else {
            100
        }
    }

    companion object {
        /** Formats tokens into clean human-readable compact notation. */
        fun formatCompactTokens(tokens: Long): String {
            return when {
                tokens < 1_000L -> "${tokens}t"
                // Values from 1,000 up get one decimal, e.g. 1,500 gives "1.5k" and 2,300,000
                // gives "2.3M"; Locale.US keeps the dot as the decimal mark.
                tokens < 1_000_000L -> String.format(Locale.US, "%.1fk", tokens / 1000.0)
                else -> String.format(Locale.US, "%.1fM", tokens / 1_000_000.0)
            }
        }
    }

    /** Builds a short badge string with the model name and usage totals. */
    fun formatBadge(currentModel: String): String {
        val activeModel = if (lastModel.isBlank()) currentModel else lastModel
        // "models/gemini-pro:latest" becomes "gemini-pro"; a name without ':' is kept whole.
        val cleanedModel = activeModel.removePrefix("models/").substringBefore(":")
        
        // Before any call is recorded, only the model name is shown.
        return if (totalRequests == 0L) {
            "AI: $cleanedModel"
        } else {
            val compactTokens = formatCompactTokens(totalTokens)
            "$cleanedModel [$totalRequests reqs · $compactTokens]"
        }
    }

    /** Builds a detailed, multi-line telemetry report. */
    fun formatDetailedReport(): String {
        // These fallback names appear only when nothing has been recorded, or after a reset clears
        // the stored values.
        val provider = if (lastProvider.isBlank()) "Gemini / Configured AI" else lastProvider
        val model = if (lastModel.isBlank()) "gemini-1.5-flash" else lastModel
        return """
:: AI USAGE METRICS & TELEMETRY
────────────────────────────────────────────
Provider: $provider
Model: $model
Total Requests: $totalRequests ($successfulRequests ok, $failedRequests err)
Success Rate: ${getSuccessRate()}%
Prompt Tokens: ${String.format(Locale.US, "%,d", promptTokens)}
Response Tokens: ${String.format(Locale.US, "%,d", candidateTokens)}
Total Tokens: ${String.format(Locale.US, "%,d", totalTokens)}
Last Response Latency: ${lastLatencyMs}ms
────────────────────────────────────────────
        """.trimIndent()
    }
}
