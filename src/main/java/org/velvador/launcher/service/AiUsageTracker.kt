/*
 * Persists cumulative AI usage counters in a private SharedPreferences file and hands them back as
 * AiUsageStats. Each record method reads the current totals, adds the new call, and writes the
 * counters and the "last call" fields in one editor batch applied asynchronously. Record and reset
 * are @Synchronized on the instance, so two calls on the same tracker cannot interleave their
 * read-add-write and lose an increment; getStats reads without locking. Both record paths share
 * the request counters and the total token key, but only the Gemini path adds to the prompt and
 * candidate token totals.
 */
package org.velvador.launcher.service

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent tracker for AI usage statistics (requests, tokens, success rates),
 * saving values across reboots using key-value preferences.
 */
class AiUsageTracker(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("velvador_ai_usage", Context.MODE_PRIVATE)

    companion object {
        // These key strings are the stored format; renaming one makes earlier values unreadable,
        // and reads then fall back to 0.
        private const val KEY_TOTAL_REQS = "total_requests"
        private const val KEY_SUCCESS_REQS = "success_requests"
        private const val KEY_FAIL_REQS = "fail_requests"
        private const val KEY_PROMPT_TOKS = "prompt_tokens"
        private const val KEY_CANDIDATE_TOKS = "candidate_tokens"
        private const val KEY_TOTAL_TOKS = "total_tokens"
        private const val KEY_LAST_LATENCY = "last_latency_ms"
        private const val KEY_LAST_MODEL = "last_model"
        private const val KEY_LAST_PROVIDER = "last_provider"
        private const val KEY_LAST_TIMESTAMP = "last_timestamp"
    }

    /**
     * Logs a successful or failed call for Google Gemini with native token usage counts.
     */
    @Synchronized
    fun recordGeminiUsage(
        promptTokens: Long,
        candidateTokens: Long,
        totalTokens: Long,
        latencyMs: Long,
        model: String,
        isSuccess: Boolean
    ) {
        // SharedPreferences reads see values written by an earlier apply() even before they reach
        // disk, so back-to-back calls build on each other's totals.
        val newTotal = prefs.getLong(KEY_TOTAL_REQS, 0) + 1
        // Exactly one of success or fail is incremented per call, so success plus fail stays equal
        // to total when only these methods write the counters.
        val newSuccess = prefs.getLong(KEY_SUCCESS_REQS, 0) + if (isSuccess) 1 else 0
        val newFail = prefs.getLong(KEY_FAIL_REQS, 0) + if (isSuccess) 0 else 1
        
        val newPromptToks = prefs.getLong(KEY_PROMPT_TOKS, 0) + promptTokens
        val newCandidateToks = prefs.getLong(KEY_CANDIDATE_TOKS, 0) + candidateTokens
        // The caller's total is added as given, not computed from prompt plus candidate tokens.
        val newTotalToks = prefs.getLong(KEY_TOTAL_TOKS, 0) + totalTokens
        
        // Putting all fields in one editor commits the counters and last-call details together.
        prefs.edit().apply {
            putLong(KEY_TOTAL_REQS, newTotal)
            putLong(KEY_SUCCESS_REQS, newSuccess)
            putLong(KEY_FAIL_REQS, newFail)
            putLong(KEY_PROMPT_TOKS, newPromptToks)
            putLong(KEY_CANDIDATE_TOKS, newCandidateToks)
            putLong(KEY_TOTAL_TOKS, newTotalToks)
            
            putLong(KEY_LAST_LATENCY, latencyMs)
            putString(KEY_LAST_MODEL, model)
            // The provider name is fixed here, unlike recordGenericUsage, which stores whatever
            // the caller passes.
            putString(KEY_LAST_PROVIDER, "Google Gemini")
            putLong(KEY_LAST_TIMESTAMP, System.currentTimeMillis())
        }.apply()
    }

    /**
     * Logs a successful or failed call for providers that do NOT provide structured token usage.
     * Only the total token count is updated, using the caller's estimate.
     */
    @Synchronized
    fun recordGenericUsage(
        provider: String,
        model: String,
        latencyMs: Long,
        isSuccess: Boolean,
        estimatedTokens: Long = 0
    ) {
        val newTotal = prefs.getLong(KEY_TOTAL_REQS, 0) + 1
        val newSuccess = prefs.getLong(KEY_SUCCESS_REQS, 0) + if (isSuccess) 1 else 0
        val newFail = prefs.getLong(KEY_FAIL_REQS, 0) + if (isSuccess) 0 else 1
        
        // Add to the total tokens accumulator
        val newTotalToks = prefs.getLong(KEY_TOTAL_TOKS, 0) + estimatedTokens
        
        // Prompt and candidate totals are left untouched, so after generic calls totalTokens can
        // exceed their sum.
        prefs.edit().apply {
            putLong(KEY_TOTAL_REQS, newTotal)
            putLong(KEY_SUCCESS_REQS, newSuccess)
            putLong(KEY_FAIL_REQS, newFail)
            putLong(KEY_TOTAL_TOKS, newTotalToks)
            
            putLong(KEY_LAST_LATENCY, latencyMs)
            putString(KEY_LAST_MODEL, model)
            putString(KEY_LAST_PROVIDER, provider)
            putLong(KEY_LAST_TIMESTAMP, System.currentTimeMillis())
        }.apply()
    }

    /**
     * Retrieves current tracked usage data as a plain data class.
     */
    fun getStats(): AiUsageStats {
        // Missing keys yield 0 or "", so a fresh or reset store produces the same values as a
        // default AiUsageStats; the ?: covers a null string.
        return AiUsageStats(
            totalRequests = prefs.getLong(KEY_TOTAL_REQS, 0),
            successfulRequests = prefs.getLong(KEY_SUCCESS_REQS, 0),
            failedRequests = prefs.getLong(KEY_FAIL_REQS, 0),
            promptTokens = prefs.getLong(KEY_PROMPT_TOKS, 0),
            candidateTokens = prefs.getLong(KEY_CANDIDATE_TOKS, 0),
            totalTokens = prefs.getLong(KEY_TOTAL_TOKS, 0),
            lastLatencyMs = prefs.getLong(KEY_LAST_LATENCY, 0),
            lastModel = prefs.getString(KEY_LAST_MODEL, "") ?: "",
            lastProvider = prefs.getString(KEY_LAST_PROVIDER, "") ?: "",
            lastTimestamp = prefs.getLong(KEY_LAST_TIMESTAMP, 0)
        )
    }

    /**
     * Resets all tracking counts to zero.
     */
    @Synchronized
    fun resetStats() {
        // clear() removes every key in this preferences file, including last model and provider,
        // so the badge then falls back to the caller's model.
        prefs.edit().clear().apply()
    }
}
