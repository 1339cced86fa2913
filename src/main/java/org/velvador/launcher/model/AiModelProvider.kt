/*
 * Lists the chat backends as constants, each carrying a display label plus a default model name,
 * base endpoint and key.
 */
package org.velvador.launcher.model

// AI Model Provider options
enum class AiModelProvider(val label: String, val defaultModel: String, val defaultEndpoint: String, val defaultKey: String = "") {
    OLLAMA("Local Ollama (HTTP)", "llama3.2", "http://127.0.0.1:11434", ""),
    OPENWEB("OpenWebUI / OpenAI API", "gpt-4o-mini", "http://127.0.0.1:3000", ""),
    ROCKETCHAT("Rocket.Chat", "general", "", ""),
    GEMINI("Google Gemini", "gemini-1.5-flash", "https://generativelanguage.googleapis.com", ""),
    CLAUDE("Anthropic Claude", "claude-3-5-sonnet-20241022", "https://api.anthropic.com", ""),
    OPENAI("OpenAI GPT", "gpt-4o-mini", "https://api.openai.com", ""),
    /**
     * Like ROCKETCHAT, it gives no default endpoint; its default model name is local-regex.
     */
    OFFLINE("Offline Device Only", "local-regex", "", "")
}
