package org.velvador.launcher.agent

import org.velvador.launcher.model.AiChatMessage
import org.velvador.launcher.model.AiModelProvider

fun AgentEngine.runDirectQuery(
    customSystemPrompt: String?,
    query: String,
    history: List<AiChatMessage>,
    defaultAssumption: String,
    defaultSource: String
): String {
    // Only null selects the built prompt; an empty custom prompt is used as given.
    val systemPrompt = customSystemPrompt ?: buildSystemPrompt()
    
    // The reported provider can differ from the setting: ROCKETCHAT and OFFLINE report OLLAMA when
    // an endpoint is set.
    val (rawResponse, sourceModel, provider) = when (settings.aiProvider) {
        AiModelProvider.ROCKETCHAT -> {
            // Rocket.Chat is mapped to the local fallback service
            if (settings.aiEndpoint.isNotBlank()) {
                // Any failure here becomes an empty response. Failures from the other providers
                // propagate to the caller.
                val res = try { queryOllama(query, history, systemPrompt = systemPrompt) } catch (e: Exception) { "" }
                Triple(res, settings.aiModel.ifBlank { "local" }, AiModelProvider.OLLAMA)
            } else {
                // With a blank endpoint no request is made; this fixed text becomes the response.
                val res = "No AI provider configured. Set up an AI provider in Settings (:settings) to enable LLM responses."
                Triple(res, "offline", AiModelProvider.OFFLINE)
            }
        }
        AiModelProvider.OLLAMA -> {
            val res = queryOllama(query, history, systemPrompt = systemPrompt)
            // The default is only the model label reported when the setting is blank.
            Triple(res, settings.aiModel.ifBlank { "qwen2.5-coder:3b" }, AiModelProvider.OLLAMA)
        }
        AiModelProvider.OPENWEB -> {
            val res = queryOpenWebUi(query, history, systemPrompt = systemPrompt)
            Triple(res, settings.aiModel.ifBlank { "mangomodel" }, AiModelProvider.OPENWEB)
        }
        AiModelProvider.CLAUDE -> {
            val res = queryClaude(query, history, systemPrompt)
            Triple(res, settings.aiModel.ifBlank { "claude-3-5-sonnet-20241022" }, AiModelProvider.CLAUDE)
        }
        AiModelProvider.GEMINI -> {
            val res = queryGemini(query, history, systemPrompt)
            Triple(res, settings.aiModel.ifBlank { "gemini-1.5-flash" }, AiModelProvider.GEMINI)
        }
        AiModelProvider.OPENAI -> {
            val res = queryOpenAi(query, history, systemPrompt)
            Triple(res, settings.aiModel.ifBlank { "gpt-4o-mini" }, AiModelProvider.OPENAI)
        }
        AiModelProvider.OFFLINE -> {
            // Local fallback service mapping
            if (settings.aiEndpoint.isNotBlank()) {
                val res = try { queryOllama(query, history, systemPrompt = systemPrompt) } catch (e: Exception) { "" }
                Triple(res, settings.aiModel.ifBlank { "local" }, AiModelProvider.OLLAMA)
            } else {
                val res = "No AI provider configured. Set up an AI provider in Settings (:settings) to enable LLM responses."
                Triple(res, "offline", AiModelProvider.OFFLINE)
            }
        }
    }
    
    // The model and provider chosen above are passed as fallbacks, not as the final answer.
    return ensureSourcesAndAssumptions(
        rawResponse = rawResponse,
        fallbackModel = sourceModel,
        fallbackProvider = provider,
        defaultAssumption = defaultAssumption,
        defaultSource = defaultSource
    )
}
