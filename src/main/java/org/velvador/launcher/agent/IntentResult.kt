/*
 * Three routing outcomes: a reply message, an error reason, or the unchanged query handed on to
 * the LLM.
 */
package org.velvador.launcher.agent

sealed class IntentResult {
    data class Handled(val message: String) : IntentResult()
    data class Error(val reason: String) : IntentResult()
    data class FallbackToLLM(val originalQuery: String) : IntentResult()
}
