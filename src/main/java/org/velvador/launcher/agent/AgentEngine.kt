/*
 * Answers a user query either locally or through a configured chat model backend. executeQuery
 * first passes the query to IntentRouter and calls a model only on FallbackToLLM; queryModel and
 * runDirectQuery choose one HTTP method per provider from settings.aiProvider. Every model request
 * carries the prompt from buildSystemPrompt, which adds the date and time, weather and surf
 * context read through the provider lambdas at call time. Replies then pass through
 * ensureSourcesAndAssumptions, which appends Sources and Assumptions lines when they are missing.
 * The HTTP calls are blocking OkHttp calls on the shared httpClient, and the suspend entry points
 * move them onto Dispatchers.IO.
 */
package org.velvador.launcher.agent

import android.content.Context
import java.net.URLEncoder
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.velvador.launcher.model.AiChatMessage
import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.ChatSender
import org.velvador.launcher.model.SurfInfo
import org.velvador.launcher.model.UserSettings
import org.velvador.launcher.model.WeatherInfo
import org.velvador.launcher.service.AiUsageTracker
import org.velvador.launcher.service.WeatherService

/**
 * The settings and the three weather and surf sources are public vars read on every call, so a
 * change applies to the next query. Wherever weather is read, weatherProvider wins, and
 * weatherService.cachedWeather is used only when the provider is absent or returns null.
 */
class AgentEngine(
    private val context: Context,
    var settings: UserSettings = UserSettings(),
    var weatherService: WeatherService? = null,
    var weatherProvider: (() -> WeatherInfo?)? = null,
    var surfProvider: (() -> SurfInfo?)? = null
) {
    /**
     * The prompt requires the model to end with bracketed Sources and Assumptions lines.
     * ensureSourcesAndAssumptions checks for the same bracket forms and appends defaults when a
     * model leaves them out.
     */
    companion object {
        const val BASE_SYSTEM_PROMPT = """You are Velvador Linux Android AI Agent on the user's mobile device.
Respond concisely in plain text (cyberdeck monospace style, no Markdown headings).
At the very end of your response, you MUST ALWAYS provide your sources and assumptions in this format:
[Sources: <specific APIs, docs, Linux manpages, or knowledge bases used>]
[Assumptions: <explicit assumptions made about OS, hardware, context, or None>]"""

        /**
         * Holds exactly the base prompt text; nothing is added to it here.
         */
        const val AGENT_SYSTEM_PROMPT = BASE_SYSTEM_PROMPT
    }

    /**
     * Records latency and estimated or reported token counts, but only queryOpenWebUi and
     * queryGemini write to it.
     */
    val aiUsageTracker = AiUsageTracker(context)
    /**
     * Consulted before any model call in executeQuery; queryDirect and runDirectQuery bypass it.
     */
    private val intentRouter = IntentRouter(context)
    
    /**
     * Internal so listModelsBody can reuse the same client. A read timeout, which is 30 s after
     * connecting, is what queryOpenWebUi and queryOllama report as stalled inference; the 10 s
     * connect timeout is reported as a connection failure.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The blocking request runs on the IO dispatcher. Any exception, including an unsupported
     * provider, comes back as Result.failure instead of being thrown.
     */
    suspend fun listModels(provider: AiModelProvider, endpoint: String, apiKey: String): Result<List<String>> = withContext(Dispatchers.IO) {
        listModelsBody(apiKey, endpoint, provider, this@AgentEngine)
    }

    /**
     * Lowercases and trims the query, then matches by substring. For example, "Need a JACKET?"
     * matches "jacket", so it returns true.
     */
    fun isWeatherRelatedQuery(query: String): Boolean {
        val q = query.lowercase().trim()
        val keywords = listOf(
            "weather", "forecast", "temperature", "degrees", "rain", "raining", "snow", "snowing",
            "wind", "windy", "umbrella", "sunny", "humidity", "hot outside", "cold outside",
            "wear today", "wear tomorrow", "jacket", "coat", "precipitation"
        )
        // Any single keyword is enough to classify the query as weather-related.
        if (keywords.any { q.contains(it) }) return true
        // "tomorrow" alone is not enough; it must appear with a phrasing word. "How's tomorrow
        // looking" returns true, while "remind me tomorrow" returns false.
        if (q.contains("tomorrow") && (q.contains("like") || q.contains("outside") || q.contains("how's") || q.contains("how is"))) return true
        return false
    }

    /**
     * Asks weatherService to fetch again when the current weather is missing, has no location
     * name, has no daily forecasts, or is older than 1_800_000 ms (30 minutes). For example, data
     * updated 45 minutes ago is 2,700,000 ms old, which triggers a fetch. Every exception is
     * swallowed so a failed fetch never stops the query. When weatherService is null, nothing is
     * fetched.
     */
    private suspend fun ensureWeatherFreshness() {
        try {
            // Reads through the same provider-then-cache order as buildSystemPrompt, so the check
            // looks at the data the prompt will use.
            val info = weatherProvider?.invoke() ?: weatherService?.cachedWeather
            val isValid = info != null && info.locationName.isNotBlank() && info.dailyForecasts.isNotEmpty()
            val isStale = info != null && (System.currentTimeMillis() - info.lastUpdatedMillis) > 1_800_000L
            if (!isValid || isStale) {
                weatherService?.fetchWeather(settings.weatherCity, settings.useFahrenheit, false)
            }
        } catch (_: Exception) {}
    }

    /**
     * Builds the system prompt. It is the base prompt plus a context block: local date and time,
     * then either location, current weather and up to seven forecast days, or just the timezone
     * id, then an optional surf line. It is called again for every request that does not pass its
     * own prompt, so the context always reflects the latest weather and surf data.
     */
    fun buildSystemPrompt(): String {
        val sb = StringBuilder(BASE_SYSTEM_PROMPT.trim())
        
        val weather = weatherProvider?.invoke() ?: weatherService?.cachedWeather
        
        // Uses the forecast's timezone id so the time in the prompt matches the weather location.
        // A blank id falls back to the device zone, and so does an id that ZoneId.of rejects by
        // throwing.
        val timeZone = try {
            val tz = weather?.timezone
            if (!tz.isNullOrBlank()) ZoneId.of(tz) else ZoneId.systemDefault()
        } catch (e: Exception) {
            ZoneId.systemDefault()
        }
        
        val now = ZonedDateTime.now(timeZone)
        val dtf = DateTimeFormatter.ofPattern("", Locale.ENGLISH)
        
        sb.append("\n\n[Current Device & Environment Context]")
        sb.append("\n• Date & Time: ").append(now.format(dtf))
        
        // The location and weather block needs a non-blank name other than the literal "Offline".
        // Otherwise only the timezone line is written.
        if (weather != null && weather.locationName.isNotBlank() && weather.locationName != "Offline") {
            sb.append("\n• Location: ").append(weather.locationName)
            // Coordinates are printed unless both are exactly 0.0, so (0.0, 0.0) counts as
            // unknown. A point on the equator with a non-zero longitude is still printed.
            if (weather.latitude != 0.0 || weather.longitude != 0.0) {
                sb.append(String.format(Locale.US, "", weather.latitude, weather.longitude))
            }
            // The temperature and feels-like values both follow settings.useFahrenheit, so the
            // prompt never mixes units.
            val tempDisplay = weather.formatTemp(settings.useFahrenheit)
            val feelsLikeDisplay = if (settings.useFahrenheit) weather.apparentTemperatureF else weather.apparentTemperatureC
            // roundToInt rounds to the nearest integer, with ties going up: 21.5 becomes 22 and
            // -3.5 becomes -3.
            val feelsLikeStr = feelsLikeDisplay.roundToInt()
            
            sb.append("\n• Current Weather: ")
                .append(weather.weatherIcon).append(" ").append(tempDisplay).append(" ").append(weather.condition)
                .append(" (Feels like ").append(feelsLikeStr)
                .append(", Humidity: ").append(weather.humidityPercent).append("")
                .append(weather.windSpeedKmh.roundToInt()).append("")
            
            // No more than the first seven entries are listed, in the order the forecast provides
            // them.
            if (weather.dailyForecasts.isNotEmpty()) {
                sb.append("\n• Weather Forecast (Open-Meteo):")
                weather.dailyForecasts.take(7).forEach { day ->
                    val hi = if (settings.useFahrenheit) day.tempMaxF else day.tempMaxC
                    val lo = if (settings.useFahrenheit) day.tempMinF else day.tempMinC
                    val hiStr = hi.roundToInt()
                    val loStr = lo.roundToInt()
                    // The precipitation chance is shown only when it is above zero. A 0% day gets
                    // no precipitation text at all.
                    val precipStr = if (day.precipitationProbabilityPercent > 0) ", ${day.precipitationProbabilityPercent}% precip" else ""
                    sb.append("\n  - ").append(day.dayLabel).append(" (").append(day.date).append("): ").append(day.weatherIcon).append(" ").append(day.condition)
                        .append(", High ").append(hiStr).append("").append(loStr).append(precipStr)
                }
            }
        } else {
            // Reached when there is no usable weather, so the model still learns which zone the
            // date and time refer to.
            sb.append("\n• Timezone: ").append(timeZone.id)
        }

        // Inject Surf Report context if available
        val surf = surfProvider?.invoke()
        // The surf line is added only when a snapshot exists and reports itself available. A blank
        // spot name is shown as "Local", and the rating and wind parts are each skipped when
        // blank.
        if (surf != null && surf.isAvailable()) {
            val spotName = surf.spotName.ifBlank { "Local" }
            sb.append("\n• Surf Report ($spotName): ").append(surf.formattedHeight())
            if (surf.surfRating.isNotBlank()) sb.append(" (").append(surf.surfRating).append(")")
            if (surf.formattedWind().isNotBlank()) sb.append(", Wind: ").append(surf.formattedWind())
        }

        return sb.toString()
    }

    /**
     * Main entry point. A weather query first triggers a freshness check, then the intent router
     * decides. Only a FallbackToLLM result reaches a model, whose reply gets the Sources and
     * Assumptions trailer. Handled messages are returned unchanged, and errors get an "Error: "
     * prefix, which ensureSourcesAndAssumptions would also leave alone.
     */
    suspend fun executeQuery(query: String, installedApps: List<AppInfo>, history: List<AiChatMessage> = emptyList()): String = withContext(Dispatchers.IO) {
        if (isWeatherRelatedQuery(query)) {
            // Runs before routing and prompt building, so any refresh it starts comes before the
            // weather is read for the prompt.
            ensureWeatherFreshness()
        }

        when (val res = intentRouter.handleQuery(query, installedApps)) {
            is IntentResult.Handled -> res.message
            is IntentResult.FallbackToLLM -> {
                // Sends the router's originalQuery, not the raw input. The system prompt comes
                // from queryModel's default argument, which is evaluated at this call.
                val rawResponse = queryModel(res.originalQuery, history)
                ensureSourcesAndAssumptions(rawResponse, settings.aiModel, settings.aiProvider)
            }
            is IntentResult.Error -> "Error: " + res.reason
        }
    }

    /**
     * Skips the intent router and the weather freshness check. customSystemPrompt replaces the
     * whole built prompt, weather context included. The trailer defaults here to assumption "None"
     * and a model-derived source.
     */
    suspend fun queryDirect(query: String, history: List<AiChatMessage> = emptyList(), defaultAssumption: String = "None", defaultSource: String? = null, customSystemPrompt: String? = null): String = withContext(Dispatchers.IO) {
        val systemPrompt = customSystemPrompt ?: buildSystemPrompt()
        val rawResponse = queryModel(query, history, systemPrompt)
        ensureSourcesAndAssumptions(rawResponse, settings.aiModel, settings.aiProvider, defaultAssumption, defaultSource)
    }

    /**
     * Chooses the backend from settings.aiProvider. The default systemPrompt is rebuilt on every
     * call that does not pass one.
     */
    private suspend fun queryModel(query: String, history: List<AiChatMessage> = emptyList(), systemPrompt: String = buildSystemPrompt()): String = withContext(Dispatchers.IO) {
        when (settings.aiProvider) {
            // For this provider the query is posted to a chat channel and the send status is
            // returned. History and the system prompt are not used.
            AiModelProvider.ROCKETCHAT -> sendToRocketChat(query)
            // Without a network model, a weather question is answered from the current weather
            // data alone. The second forecast entry is labelled as tomorrow. Any other query gets
            // a fixed message naming the providers to select.
            AiModelProvider.OFFLINE -> {
                if (isWeatherRelatedQuery(query)) {
                    val weather = weatherProvider?.invoke() ?: weatherService?.cachedWeather
                    if (weather != null && weather.locationName.isNotBlank() && weather.locationName != "Offline") {
                        val tempStr = weather.formatTemp(settings.useFahrenheit)
                        val tomorrow = weather.dailyForecasts.getOrNull(1)
                        val tomorrowStr = if (tomorrow != null) {
                            val hi = (if (settings.useFahrenheit) tomorrow.tempMaxF else tomorrow.tempMaxC).roundToInt()
                            val lo = (if (settings.useFahrenheit) tomorrow.tempMinF else tomorrow.tempMinC).roundToInt()
                            "\nTomorrow (${tomorrow.date}): ${tomorrow.weatherIcon} ${tomorrow.condition}, High $hi$lo"
                        } else ""
                        // The reply already ends with bracketed Sources and Assumptions lines, so
                        // ensureSourcesAndAssumptions returns it without adding defaults.
                        return@withContext "${weather.weatherIcon} $tempStr ${weather.condition}${weather.locationName}$tomorrowStr\n\n[Sources: Open-Meteo Weather API]\n[Assumptions: Local device weather]"
                    }
                }
                "[velvador-agent]: Offline mode. Local command \"" + query + "\" not recognized. Select OpenWeb, Ollama, or Gemini in setup."
            }
            // The OpenWebUI and Ollama methods take named arguments because their optional custom
            // endpoint, model and key come before systemPrompt.
            AiModelProvider.OPENWEB -> queryOpenWebUi(query, history, systemPrompt = systemPrompt)
            AiModelProvider.OLLAMA -> queryOllama(query, history, systemPrompt = systemPrompt)
            // The Gemini, Claude and OpenAI methods send to fixed public hosts and ignore
            // settings.aiEndpoint.
            AiModelProvider.GEMINI -> queryGemini(query, history, systemPrompt)
            AiModelProvider.CLAUDE -> queryClaude(query, history, systemPrompt)
            AiModelProvider.OPENAI -> queryOpenAi(query, history, systemPrompt)
        }
    }

    /**
     * Sends an OpenAI-style chat completion to an OpenWebUI server. Custom endpoint, model and key
     * override settings; a blank or null custom value falls back. On HTTP errors other than 524,
     * and on non-timeout exceptions, it retries the same host through queryOllamaFallback before
     * reporting an error. Citations in a non-streamed reply are turned into a Sources block.
     */
    private fun queryOpenWebUi(query: String, history: List<AiChatMessage> = emptyList(), customEndpoint: String? = null, customModel: String? = null, customApiKey: String? = null, systemPrompt: String = buildSystemPrompt()): String {
        val endpoint = (customEndpoint ?: settings.aiEndpoint).trimEnd(*charArrayOf())
        val modelName = if (!customModel.isNullOrBlank()) customModel else if (settings.aiModel.isNotBlank()) settings.aiModel else ""
        // A blank custom key falls back to the settings key, and the result is trimmed so stray
        // spaces never reach the Authorization header.
        val apiKeyStr = (if (customApiKey.isNullOrBlank()) settings.aiApiKey else customApiKey).trim()
        
        val url = when {
            endpoint.endsWith("/api/chat/completions") || endpoint.endsWith("/v1/chat/completions") -> endpoint
            endpoint.endsWith("/api") -> "$endpoint/chat/completions"
            endpoint.endsWith("") -> "$endpoint/chat/completions"
            else -> "$endpoint/api/chat/completions"
        }

        val jsonBody = JSONObject()
        jsonBody.put("model", modelName)
        
        val messages = JSONArray()
        messages.put(JSONObject().apply {
            put("role", "system")
            put("content", systemPrompt)
        })

        // Takes at most the last eight history entries. User entries map to role user, and agent
        // entries map to assistant unless flagged as errors; any other sender is dropped. With
        // eight entries of which two are errored agent replies, six are sent.
        val recentHistory = history.takeLast(8)
        for (msg in recentHistory) {
            if (msg.sender == ChatSender.USER) {
                messages.put(JSONObject().apply {
                    put("role", "user")
                    put("content", msg.content)
                })
            } else if (msg.sender == ChatSender.AGENT && !msg.isError) {
                messages.put(JSONObject().apply {
                    put("role", "assistant")
                    put("content", msg.content)
                })
            }
        }
        
        // The current query always comes last, after the system message and the history.
        messages.put(JSONObject().apply {
            put("role", "user")
            put("content", query)
        })

        jsonBody.put("messages", messages)
        // Caps the reply at 512 tokens and asks for a single non-streamed JSON body.
        jsonBody.put("max_tokens", 512)
        jsonBody.put("stream", false)

        val reqBuilder = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Velvador-Launcher/1.2")
            .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))

        // The Authorization header is sent only when a key is set, so keyless servers get no
        // Bearer header.
        if (apiKeyStr.isNotBlank()) {
            reqBuilder.addHeader("Authorization", "Bearer $apiKeyStr")
        }

        // Latency is taken after execute returns and before the body is read, so it covers the
        // time until the response headers arrive.
        val startTime = System.currentTimeMillis()
        return try {
            httpClient.newCall(reqBuilder.build()).execute().use { response ->
                val latency = System.currentTimeMillis() - startTime
                val bodyStr = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    var content = ""
                    
                    // The body is parsed as server-sent events when it starts with "data:", or
                    // contains "data:" without starting with "{". Each data line's
                    // choices[0].delta.content is appended in order. Lines with "data:
                    // {..."Hel"...}" and "data: {..."lo"...}" give "Hello".
                    if (bodyStr.trim().startsWith("data:") || (bodyStr.contains("data:") && !bodyStr.trim().startsWith("{"))) {
                        val sb = StringBuilder()
                        for (line in bodyStr.lines()) {
                            val t = line.trim()
                            // The terminating [DONE] line is skipped. A data line that does not
                            // parse as JSON is ignored by the empty catch, so one bad chunk does
                            // not discard the rest.
                            if (t.startsWith("data:") && !t.contains("[DONE]")) {
                                val dataStr = t.removePrefix("data:").trim()
                                try {
                                    val json = JSONObject(dataStr)
                                    val choices = json.optJSONArray("choices")
                                    val delta = choices?.optJSONObject(0)?.optJSONObject("delta")
                                    val deltaContent = delta?.optString("content")
                                    if (!deltaContent.isNullOrEmpty()) sb.append(deltaContent)
                                } catch (_: Exception) {}
                            }
                        }
                        // An event stream that produces no text becomes a fixed message. Streamed
                        // replies skip citation formatting.
                        content = sb.toString().trim()
                        if (content.isBlank()) content = "No content in OpenWebUI response."
                    } else {
                        // A body that is not JSON makes JSONObject throw. The outer catch treats
                        // that as a generic error, which leads to queryOllamaFallback.
                        val json = JSONObject(bodyStr)
                        val choices = json.optJSONArray("choices")
                        val firstChoice = choices?.optJSONObject(0)
                        val msgObj = firstChoice?.optJSONObject("message")
                        // org.json's optString yields a string even when the key is missing, so
                        // the fixed message is used only when the first choice or its message
                        // object is absent.
                        content = msgObj?.optString("content") ?: "No content in OpenWebUI response."
                        // Replaces numbered markers in the content and appends a Sources block
                        // built from whatever citation arrays the response carries.
                        content = formatCitationsAndSources(content, extractOpenWebUiCitations(json), modelName)
                    }
                    
                    // Tokens are estimated as body length divided by four, with at least one. A
                    // 1,203-character body counts as 300 tokens. The whole JSON body is counted,
                    // not just the reply text.
                    aiUsageTracker.recordGenericUsage("OpenWebUI", modelName, latency, true, (bodyStr.length / 4L).coerceAtLeast(1L))
                    content
                } else {
                    // Failed calls are recorded with zero tokens but their real latency.
                    aiUsageTracker.recordGenericUsage("OpenWebUI", modelName, latency, false, 0L)
                    // HTTP 524 returns at once with advice about the backend, without the Ollama
                    // fallback.
                    if (response.code == 524) {
                        return "OpenWebUI Gateway Timeout (HTTP 524): Gateway timed out waiting for the inference backend.\nThe Ollama/LLM inference service is unresponsive. Restart the backend service on the host machine."
                    }
                    // Hints at a mix-up only when the endpoint contains port 11434.
                    val portHint = if (endpoint.contains(":11434")) "\nHint: Port 11434 is Ollama API. OpenWebUI is typically on port 3000." else ""
                    // Other HTTP errors retry the same endpoint as an Ollama generate call. A
                    // non-blank reply from there replaces the error text.
                    val fallbackOllama = queryOllamaFallback(endpoint, modelName, query, apiKeyStr, systemPrompt)
                    if (fallbackOllama != null) fallbackOllama else "OpenWebUI error [HTTP ${response.code}]: $bodyStr$portHint"
                }
            }
        } catch (e: Exception) {
            // A connect failure is recognised either by "failed to connect" in the message or by a
            // socket timeout whose message mentions "connect". Any other socket timeout counts as
            // a read timeout, meaning the host answered but generation stalled.
            val isHostConnectError = e.message?.contains("failed to connect", ignoreCase = true) == true || (e is java.net.SocketTimeoutException && e.message?.contains("connect", ignoreCase = true) == true)
            val isReadTimeout = e is java.net.SocketTimeoutException && !isHostConnectError
            
            val hint = when {
                isHostConnectError -> "\n💡 Connection Failed (Cannot reach host ${endpoint}):\n1. Ensure device is on the same local network.\n2. If VPN is active on the phone, disable it or enable 'Bypass local network/LAN'."
                isReadTimeout -> "\n💡 Inference Stalled: OpenWebUI connected, but timed out waiting for backend model generation."
                else -> ""
            }
            
            // A read timeout returns straight away. Every other exception tries
            // queryOllamaFallback first and uses the error text with its hint only when that
            // returns null.
            if (isReadTimeout) {
                "OpenWebUI read timeout (${modelName}): The backend inference engine is unresponsive." + hint
            } else {
                queryOllamaFallback(endpoint, modelName, query, apiKeyStr, systemPrompt) ?: ("OpenWebUI error: ${e.localizedMessage}" + hint)
            }
        }
    }

    /**
     * Single-shot retry for queryOpenWebUi. It sends the system prompt and query as one generate
     * prompt, without history, and returns the "response" text. It returns null on a non-2xx
     * status, a blank reply or any exception, so the caller keeps its own error message.
     */
    private fun queryOllamaFallback(endpoint: String, model: String, query: String, apiKey: String, systemPrompt: String = buildSystemPrompt()): String? {
        return try {
            // Adds "/api/generate" unless the endpoint already ends with it.
            val genUrl = if (endpoint.endsWith("/api/generate")) endpoint else "$endpoint/api/generate"
            val jsonBody = JSONObject()
            jsonBody.put("model", model)
            // The prompt ends with "Agent:" so that what the model generates next is the agent's
            // reply.
            jsonBody.put("prompt", "$systemPrompt\nUser: $query\nAgent:")
            jsonBody.put("stream", false)

            val reqBuilder = Request.Builder()
                .url(genUrl)
                .addHeader("User-Agent", "Velvador-Launcher/1.2")
                .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
            if (apiKey.isNotBlank()) reqBuilder.addHeader("Authorization", "Bearer $apiKey")

            httpClient.newCall(reqBuilder.build()).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    JSONObject(bodyStr).optString("response").takeIf { it.isNotBlank() }
                } else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Calls Ollama's generate API with the chat flattened into one prompt. If the model is
     * missing, it answers with a list of model names. Other HTTP errors retry the
     * OpenAI-compatible path on the same host. Exceptions come back as text with a connection or
     * timeout hint, never thrown.
     */
    private fun queryOllama(query: String, history: List<AiChatMessage> = emptyList(), customEndpoint: String? = null, customModel: String? = null, customApiKey: String? = null, systemPrompt: String = buildSystemPrompt()): String {
        val endpoint = (customEndpoint ?: settings.aiEndpoint).trimEnd(*charArrayOf())
        // When neither a custom nor a settings model is set, a fixed default model name is sent.
        val modelName = if (!customModel.isNullOrBlank()) customModel else if (settings.aiModel.isNotBlank()) settings.aiModel else "qwen2.5-coder:3b"
        val contextHistory = if (history.isEmpty()) ""
        else {
            // Up to six recent entries become "User: ..." or "Agent: ..." lines. Every non-user
            // sender is labelled Agent, and error replies are included. Two entries give "User:
            // hi\nAgent: hello\n".
            val recent = history.takeLast(6)
            buildString {
                for (msg in recent) {
                    append(if (msg.sender == ChatSender.USER) "User" else "Agent").append(": ").append(msg.content).append("\n")
                }
            }
        }

        // "/api/generate" is appended unconditionally, so the endpoint is expected to be the
        // server root.
        val generateUrl = "$endpoint/api/generate"
        val jsonBody = JSONObject()
        jsonBody.put("model", modelName)
        // Layout: system prompt, a blank line, the transcript lines (each ending in a newline),
        // then "User: <query>" and "Agent:". With no history, the system prompt is followed
        // directly by the blank line and the user line.
        jsonBody.put("prompt", "$systemPrompt\n\n${contextHistory}User: $query\nAgent:")
        jsonBody.put("stream", false)

        val reqBuilder = Request.Builder()
            .url(generateUrl)
            .addHeader("User-Agent", "Velvador-Launcher/1.2")
            .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))

        // A null custom key falls back to settings. A blank custom key is kept as-is and then
        // sends no header.
        val ollamaApiKey = (customApiKey ?: settings.aiApiKey).trim()
        if (ollamaApiKey.isNotBlank()) {
            reqBuilder.addHeader("Authorization", "Bearer $ollamaApiKey")
        }

        return try {
            httpClient.newCall(reqBuilder.build()).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                // A 2xx reply returns the "response" field, or a fixed message when that field is
                // absent. A 404 whose body says "not found" is reported as a missing model,
                // without a retry.
                if (response.isSuccessful) {
                    JSONObject(bodyStr).optString("response", "No response from Ollama.")
                } else if (response.code == 404 && bodyStr.contains("not found", ignoreCase = true)) {
                    "Ollama error: Model '${modelName}' not found on server. Try installed models: qwen2.5-coder:3b, qwen3.5:4b, gemma4:e2b-it-qat, phi4-mini:latest."
                } else {
                    // Any other HTTP error tries the OpenAI-compatible chat route. The raw status
                    // and body are shown only when that returns null.
                    queryOllamaChatCompletions(endpoint, modelName, query, history, systemPrompt) ?: "Ollama HTTP ${response.code}: $bodyStr"
                }
            }
        } catch (e: Exception) {
            // Uses the same connect versus read-timeout split as queryOpenWebUi, but no fallback
            // is tried after an exception here.
            val isHostConnectError = e.message?.contains("failed to connect", ignoreCase = true) == true || (e is java.net.SocketTimeoutException && e.message?.contains("connect", ignoreCase = true) == true)
            val isReadTimeout = e is java.net.SocketTimeoutException && !isHostConnectError
            
            val hint = when {
                isHostConnectError -> "\n💡 Connection Failed (Cannot reach host ${endpoint}):\n1. Ensure device is on the same local network.\n2. If VPN is active on the phone, disable it or enable 'Bypass local network/LAN'.\n3. Verify host firewall allows incoming port."
                isReadTimeout -> "\n💡 Inference Stalled: Connected to ${endpoint}, but model generation timed out.\nRestart Ollama on the host machine."
                else -> ""
            }
            "Ollama error at $endpoint ($modelName): ${e.localizedMessage}$hint"
        }
    }

    /**
     * OpenAI-compatible chat request to "/v1/chat/completions" on the same host, used only as
     * queryOllama's retry. Up to six history entries are sent, and every non-user entry, error
     * replies included, becomes assistant. The key always comes from settings, not from a custom
     * value. It returns null on a non-2xx status or on any exception.
     */
    private fun queryOllamaChatCompletions(endpoint: String, model: String, query: String, history: List<AiChatMessage>, systemPrompt: String = buildSystemPrompt()): String? {
        return try {
            val url = "$endpoint/v1/chat/completions"
            val jsonBody = JSONObject().apply {
                put("model", model)
                val messages = JSONArray()
                messages.put(JSONObject().apply {
                    put("role", "system")
                    put("content", systemPrompt)
                })
                history.takeLast(6).forEach { m ->
                    messages.put(JSONObject().apply {
                        put("role", if (m.sender == ChatSender.USER) "user" else "assistant")
                        put("content", m.content)
                    })
                }
                messages.put(JSONObject().apply {
                    put("role", "user")
                    put("content", query)
                })
                put("messages", messages)
                put("stream", false)
            }

            val req = Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Velvador-Launcher/1.2")
                .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
            if (settings.aiApiKey.isNotBlank()) req.addHeader("Authorization", "Bearer ${settings.aiApiKey.trim()}")

            httpClient.newCall(req.build()).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: ""
                    val json = JSONObject(bodyStr)
                    // If the choices or message path is missing, this returns null, which makes
                    // queryOllama show the original HTTP error.
                    json.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content")
                } else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Calls the Gemini generateContent endpoint. The key is required and travels in the URL query
     * string, not in a header. Errors and exceptions come back as text starting "Gemini error" or
     * "Gemini connection error".
     */
    internal fun queryGemini(query: String, history: List<AiChatMessage> = emptyList(), systemPrompt: String = buildSystemPrompt()): String {
        if (settings.aiApiKey.isBlank()) return "Gemini API key missing. Configure key in First Run Setup or via :set gemini_key <key>"

        return try {
            // A blank settings model uses a fixed default, and the same name goes into the usage
            // record.
            val modelName = if (settings.aiModel.isNotBlank()) settings.aiModel else "gemini-1.5-flash"
            val url = "https://generativelanguage.googleapis.com/v1beta/models/$modelName:generateContent?key=${settings.aiApiKey.trim()}"
            
            val jsonBody = JSONObject()
            
            // The system prompt goes into the separate systemInstruction field, not into the
            // contents list.
            jsonBody.put("systemInstruction", JSONObject().apply {
                val parts = JSONArray()
                parts.put(JSONObject().apply { put("text", systemPrompt) })
                put("parts", parts)
            })
            
            val contents = JSONArray()
            
            // Up to six history entries are sent. Every non-user entry, error replies included,
            // becomes role "model", the role name this API uses for replies.
            history.takeLast(6).forEach { m ->
                contents.put(JSONObject().apply {
                    put("role", if (m.sender == ChatSender.USER) "user" else "model")
                    val parts = JSONArray()
                    parts.put(JSONObject().apply { put("text", m.content) })
                    put("parts", parts)
                })
            }
            
            contents.put(JSONObject().apply {
                put("role", "user")
                val parts = JSONArray()
                parts.put(JSONObject().apply { put("text", query) })
                put("parts", parts)
            })
            
            jsonBody.put("contents", contents)

            val req = Request.Builder()
                .url(url)
                .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // As in queryOpenWebUi, latency ends when the response headers arrive, before the body
            // is read.
            val startTime = System.currentTimeMillis()
            httpClient.newCall(req).execute().use { response ->
                val latency = System.currentTimeMillis() - startTime
                val bodyStr = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    val json = JSONObject(bodyStr)
                    val candidates = json.optJSONArray("candidates")
                    val firstCand = candidates?.optJSONObject(0)
                    val content = firstCand?.optJSONObject("content")
                    val parts = content?.optJSONArray("parts")
                    // Only the first part of the first candidate is returned. A missing text field
                    // and a missing parts array each give their own fixed message.
                    val text = parts?.optJSONObject(0)?.optString("text", "No text in Gemini response.") ?: "Empty Gemini response."

                    val usage = json.optJSONObject("usageMetadata")
                    // Token counts come from usageMetadata when it is present. Each count that is
                    // missing is estimated as length divided by four, with at least one; a
                    // 37-character query counts as 9 prompt tokens.
                    val promptTokens = usage?.optLong("promptTokenCount", (query.length / 4L).coerceAtLeast(1L)) 
                        ?: (query.length / 4L).coerceAtLeast(1L)
                    val completionTokens = usage?.optLong("candidatesTokenCount", (text.length / 4L).coerceAtLeast(1L)) 
                        ?: (text.length / 4L).coerceAtLeast(1L)
                    // The total defaults to prompt plus completion, whether those were reported or
                    // estimated.
                    val totalTokens = usage?.optLong("totalTokenCount", promptTokens + completionTokens) 
                        ?: (promptTokens + completionTokens)

                    aiUsageTracker.recordGeminiUsage(promptTokens, completionTokens, totalTokens, latency, modelName, true)
                    text
                } else {
                    // A failed call records the estimated prompt tokens as both prompt and total,
                    // with zero completion tokens.
                    aiUsageTracker.recordGeminiUsage((query.length / 4L).coerceAtLeast(1L), 0L, (query.length / 4L).coerceAtLeast(1L), latency, modelName, false)
                    "Gemini error [HTTP ${response.code}]: $bodyStr"
                }
            }
        } catch (e: Exception) {
            "Gemini connection error: ${e.localizedMessage}"
        }
    }

    /**
     * Calls the Claude Messages API. The system prompt is the top-level "system" field, and the
     * reply is capped at 512 tokens. A missing key returns a message before any network call.
     */
    internal fun queryClaude(query: String, history: List<AiChatMessage> = emptyList(), systemPrompt: String = buildSystemPrompt()): String {
        if (settings.aiApiKey.isBlank()) return "Claude API key missing. Configure key in First Run Setup."

        return try {
            val url = "https://api.anthropic.com/v1/messages"
            val jsonBody = JSONObject().apply {
                put("model", if (settings.aiModel.isNotBlank()) settings.aiModel else "claude-3-5-sonnet-20241022")
                put("max_tokens", 512)
                put("system", systemPrompt)
                
                val messages = JSONArray()
                
                // Up to six history entries are sent, with non-user entries as assistant, followed
                // by the current query as the final user message.
                history.takeLast(6).forEach { m ->
                    messages.put(JSONObject().apply {
                        put("role", if (m.sender == ChatSender.USER) "user" else "assistant")
                        put("content", m.content)
                    })
                }
                messages.put(JSONObject().apply {
                    put("role", "user")
                    put("content", query)
                })
                put("messages", messages)
            }

            // Authenticates with the x-api-key header, using the key exactly as stored.
            val req = Request.Builder()
                .url(url)
                .addHeader("x-api-key", settings.aiApiKey)
                .addHeader("anthropic-version", "")
                .addHeader("content-type", "application/json")
                .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                .build()

            httpClient.newCall(req).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    // Requires a text field on the first content block. getJSONArray and getString
                    // throw when a field is absent, and that surfaces as "Claude connection
                    // error".
                    JSONObject(bodyStr).getJSONArray("content").getJSONObject(0).getString("text")
                } else {
                    "Claude API error [HTTP ${response.code}]: $bodyStr"
                }
            }
        } catch (e: Exception) {
            "Claude connection error: ${e.localizedMessage}"
        }
    }

    /**
     * Calls the OpenAI chat completions API with the same layout as the other chat backends: a
     * system message, up to six history entries, then the query. The reply is capped at 512
     * tokens. A missing key returns a message before any network call.
     */
    internal fun queryOpenAi(query: String, history: List<AiChatMessage> = emptyList(), systemPrompt: String = buildSystemPrompt()): String {
        if (settings.aiApiKey.isBlank()) return "OpenAI API key missing. Configure key in First Run Setup."

        return try {
            val url = "https://api.openai.com/v1/chat/completions"
            val jsonBody = JSONObject().apply {
                put("model", if (settings.aiModel.isNotBlank()) settings.aiModel else "")
                
                val messages = JSONArray()
                messages.put(JSONObject().apply {
                    put("role", "system")
                    put("content", systemPrompt)
                })
                
                history.takeLast(6).forEach { m ->
                    messages.put(JSONObject().apply {
                        put("role", if (m.sender == ChatSender.USER) "user" else "assistant")
                        put("content", m.content)
                    })
                }
                messages.put(JSONObject().apply {
                    put("role", "user")
                    put("content", query)
                })
                put("messages", messages)
                put("max_tokens", 512)
            }

            val req = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer ${settings.aiApiKey}")
                .addHeader("Content-Type", "application/json")
                .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                .build()

            httpClient.newCall(req).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    // Takes the first choice's message content. A missing field makes a get call
                    // throw, and that surfaces as "OpenAI error: ..." from the catch.
                    JSONObject(bodyStr).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
                } else {
                    "OpenAI error [HTTP ${response.code}]: $bodyStr"
                }
            }
        } catch (e: Exception) {
            "OpenAI error: ${e.localizedMessage}"
        }
    }

    /**
     * Posts text to a Rocket.Chat channel with token and user-id headers. The default channel is
     * settings.aiModel, or "general" when that is blank. The endpoint, token and user id must all
     * be set. The method returns a status string and never throws.
     */
    suspend fun sendToRocketChat(text: String, targetChannel: String = if (settings.aiModel.isNotBlank()) settings.aiModel else "general"): String = withContext(Dispatchers.IO) {
        val endpoint = settings.aiEndpoint.trimEnd(*charArrayOf())
        if (endpoint.isBlank()) {
            return@withContext "Rocket.Chat send error: No server endpoint configured in Settings."
        }
        val apiKey = settings.aiApiKey.trim()
        val userIdHeader = settings.rocketChatUserId.trim()
        
        if (apiKey.isBlank() || userIdHeader.isBlank()) {
            return@withContext "Rocket.Chat send error: API token and User ID must be configured in Settings."
        }
        
        // Trims the channel name, drops one leading "#", and replaces a blank result with
        // "general". For example, " #ops " becomes "ops".
        val channel = targetChannel.trim().removePrefix("#").ifBlank { "general" }
        val prefix = settings.rocketChatPrefix
        // The configured prefix is added only when the text does not already start with the
        // trimmed prefix and does not start with "!". With prefix "!ai " and text "hi" the result
        // is "!ai hi", while "!status" is sent unchanged.
        val finalText = if (prefix.isNotBlank() && !text.startsWith(prefix.trim()) && !text.startsWith("!")) "$prefix$text" else text
        
        val jsonBody = JSONObject()
        jsonBody.put("channel", channel)
        jsonBody.put("text", finalText)

        var lastErrorMsg = ""
        // Endpoints are tried in order and the method returns on the first confirmed success. The
        // list holds only the configured endpoint, and lastErrorMsg keeps the last failure for the
        // final message.
        for (ep in listOf(endpoint)) {
            val postMessageUrl = "$ep/api/v1/chat.postMessage"
            val req = Request.Builder()
                .url(postMessageUrl)
                .addHeader("X-User-Id", userIdHeader)
                .addHeader("X-Auth-Token", apiKey)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "Velvador-Launcher/1.2")
                .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                .build()

            try {
                httpClient.newCall(req).execute().use { response ->
                    val bodyStr = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        val json = JSONObject(bodyStr)
                        // A 2xx response still counts as a failure unless its JSON has success set
                        // to true.
                        if (json.optBoolean("success", false)) {
                            return@withContext "Sent to #$channel$finalText\""
                        } else {
                            lastErrorMsg = "HTTP ${response.code}: $bodyStr"
                        }
                    } else {
                        lastErrorMsg = "HTTP ${response.code}: $bodyStr"
                    }
                }
            } catch (e: Exception) {
                lastErrorMsg = "${e.javaClass.simpleName}: ${e.message}"
            }
        }
        // Reached only when no endpoint succeeded. If the body was not JSON, the message holds the
        // parse exception's class and text.
        return@withContext "Rocket.Chat send error (#$channel): $lastErrorMsg"
    }

    /**
     * Reads the newest message of a channel through channels.history with count=1. It uses the
     * same channel default, credential checks and error style as sendToRocketChat.
     */
    suspend fun getRocketChatLastMessage(targetChannel: String = if (settings.aiModel.isNotBlank()) settings.aiModel else "general"): String = withContext(Dispatchers.IO) {
        val endpoint = settings.aiEndpoint.trimEnd(*charArrayOf())
        if (endpoint.isBlank()) {
            return@withContext "Rocket.Chat error: No server endpoint configured in Settings."
        }
        val apiKey = settings.aiApiKey.trim()
        val userIdHeader = settings.rocketChatUserId.trim()
        
        if (apiKey.isBlank() || userIdHeader.isBlank()) {
            return@withContext "Rocket.Chat error: API token and User ID must be configured in Settings."
        }
        
        val channel = targetChannel.trim().removePrefix("#").ifBlank { "general" }
        var lastErrorMsg = ""
        for (ep in listOf(endpoint)) {
            // The room name is URL-encoded so names with spaces or symbols stay valid in the query
            // string.
            val historyUrl = "$ep/api/v1/channels.history?roomName=${URLEncoder.encode(channel, "UTF-8")}&count=1"

            val req = Request.Builder()
                .url(historyUrl)
                .addHeader("X-User-Id", userIdHeader)
                .addHeader("X-Auth-Token", apiKey)
                .addHeader("User-Agent", "Velvador-Launcher/1.2")
                .get()
                .build()

            try {
                httpClient.newCall(req).execute().use { response ->
                    val bodyStr = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        val json = JSONObject(bodyStr)
                        // Only the first message in the array is shown. The sender is its alias,
                        // otherwise a name from a nested object, otherwise "User". An empty array
                        // gives a "No messages found" line.
                        if (json.optBoolean("success", false)) {
                            val messages = json.optJSONArray("messages")
                            val firstMsg = messages?.optJSONObject(0)
                            return@withContext if (firstMsg != null) {
                                val sender = firstMsg.optString("alias").ifBlank {
                                    firstMsg.optJSONObject("")?.optString("name") ?: "User"
                                }
                                val msgText = firstMsg.optString("msg")
                                "[#$channel] $sender: $msgText"
                            } else {
                                "[#$channel]: No messages found in channel."
                            }
                        } else {
                            lastErrorMsg = "HTTP ${response.code}: $bodyStr"
                        }
                    } else {
                        lastErrorMsg = "HTTP ${response.code}: $bodyStr"
                    }
                }
            } catch (e: Exception) {
                lastErrorMsg = "${e.javaClass.simpleName}: ${e.message}"
            }
        }
        return@withContext "Rocket.Chat history error (#$channel): $lastErrorMsg"
    }

    /**
     * Makes sure a reply ends with Sources and Assumptions lines. Replies that start with one of
     * the listed error prefixes are returned trimmed, with no trailer. Otherwise the text is
     * normalised, checked for either marker, and only the missing lines are appended.
     */
    fun ensureSourcesAndAssumptions(raw: String, modelName: String, provider: AiModelProvider, defaultAssumption: String = "Standard Linux/Android mobile user context", defaultSource: String? = null): String {
        val trimmed = raw.trim()
        if (trimmed.startsWith("Error:") || trimmed.startsWith("Gemini error") ||
            trimmed.startsWith("Claude API error") || trimmed.startsWith("OpenAI error") ||
            trimmed.startsWith("Ollama error") || trimmed.startsWith("OpenWebUI error") ||
            trimmed.startsWith("OpenWebUI Gateway Timeout")
        ) {
            return trimmed
        }
        
        val stripped = trimmed.replace("".toRegex()) { m -> " [" + m.groupValues[1] + "] " }
            .replace(" {2,}".toRegex(), " ")
            .replace("".toRegex(), "$1")
            .trim()
        
        // A source marker counts when "[Sources:" appears anywhere, ignoring case, or when a line
        // starts with an optional "**" and "Source:" or "Sources:". For example, "**Sources: man
        // ls" at the start of a line counts.
        val hasSources = stripped.contains("[Sources:", ignoreCase = true) || stripped.contains(Regex("(?m)^\\*?\\*?Sources?:", RegexOption.IGNORE_CASE))
        val hasAssumptions = stripped.contains("[Assumptions:", ignoreCase = true) || stripped.contains(Regex("(?m)^\\*?\\*?Assumptions?:", RegexOption.IGNORE_CASE))
        
        // When both markers are present, the normalised text is returned with nothing appended.
        if (hasSources && hasAssumptions) return stripped
        
        val sb = StringBuilder(stripped)
        if (!hasSources) {
            // Without defaultSource, the source is named after the model, or after the provider
            // label when the model name is blank. Model "llama3" gives "[Sources: llama3 Knowledge
            // Base]".
            val src = defaultSource ?: "${if (modelName.isNotBlank()) modelName else provider.label} Knowledge Base"
            sb.append("\n\n[Sources: ${src}]")
        }
        if (!hasAssumptions) {
            sb.append("\n[Assumptions: ${defaultAssumption}]")
        }
        return sb.toString()
    }

    /**
     * One citation: its number as used in the reply text, its URL, and a display title that falls
     * back to the URL.
     */
    data class CitationInfo(val index: Int, val url: String, val title: String)

    /**
     * Gathers citations from an OpenWebUI response into a map keyed by citation number. Only the
     * first array found is read, checked in this order: top-level "sources", top-level
     * "citations", then message "citations" and message "sources". With none of them the map is
     * empty.
     */
    private fun extractOpenWebUiCitations(json: JSONObject): Map<Int, CitationInfo> {
        val citations = mutableMapOf<Int, CitationInfo>()
        val choices = json.optJSONArray("choices")
        val firstChoice = choices?.optJSONObject(0)
        val msgObj = firstChoice?.optJSONObject("message")
        
        val sourcesArray = json.optJSONArray("sources")
            ?: json.optJSONArray("citations")
            ?: msgObj?.optJSONArray("citations")
            ?: msgObj?.optJSONArray("sources")
            ?: return citations
            
        /**
         * Entries are numbered from 1 by their position, so the third entry yields index 3 unless
         * a nested field supplies its own number.
         */
        for (i in 0 until sourcesArray.length()) {
            val srcObj = sourcesArray.optJSONObject(i)
            if (srcObj == null) {
                val plainString = sourcesArray.optString(i)
                if (plainString.startsWith("http://", ignoreCase = true) || plainString.startsWith("https://", ignoreCase = true)) {
                    addCitation(citations, i + 1, plainString, "")
                }
                continue
            }
            
            // The direct URL is taken from "url", then "link", then "source" when that is a
            // string. The title is taken from "title", then "name".
            val urlDirect = srcObj.optString("url").ifBlank {
                srcObj.optString("link").ifBlank { if (srcObj.opt("source") is String) srcObj.optString("source") else "" }
            }
            val titleDirect = srcObj.optString("title").ifBlank {
                srcObj.optString("name")
            }
            if (urlDirect.isNotBlank()) {
                addCitation(citations, i + 1, urlDirect, titleDirect)
            }
            
            // A "document" field may be an array of strings or a single string. Blank items are
            // skipped.
            val docsList = mutableListOf<String>()
            val docField = srcObj.opt("document")
            if (docField is JSONArray) {
                for (j in 0 until docField.length()) {
                    val d = docField.optString(j)
                    if (d.isNotBlank()) docsList.add(d)
                }
            } else if (docField is String && docField.isNotBlank()) {
                docsList.add(docField)
            }
            
            for (doc in docsList) {
                val contentMatch = "".toRegex().find(doc)
                // A document yields a citation only when both patterns match. The URL pattern
                // takes "URL:" followed by an http(s) link up to the next whitespace.
                val urlMatch = "URL:\\s*(https?://\\S+)".toRegex(RegexOption.IGNORE_CASE).find(doc)
                if (contentMatch != null && urlMatch != null) {
                    val id = contentMatch.groupValues[1].toIntOrNull() ?: (citations.size + 1)
                    val tName = contentMatch.groupValues[2].trim()
                    addCitation(citations, id, urlMatch.groupValues[1].trim(), tName)
                }
            }
            
            // Metadata arrays are numbered by their own position (j + 1), not by the source
            // entry's position. A single metadata object uses the entry's index.
            val metaField = srcObj.opt("metadata")
            if (metaField is JSONArray) {
                for (j in 0 until metaField.length()) {
                    val mObj = metaField.optJSONObject(j)
                    if (mObj != null) {
                        val lnk = mObj.optString("link").ifBlank { mObj.optString("source").ifBlank { mObj.optString("url") } }
                        addCitation(citations, j + 1, lnk, mObj.optString("title"))
                    }
                }
            } else if (metaField is JSONObject) {
                val lnk = metaField.optString("link").ifBlank { metaField.optString("source").ifBlank { metaField.optString("url") } }
                addCitation(citations, i + 1, lnk, metaField.optString("title"))
            }
            
            // A nested "source" object can add its own URL, documents with metadata links, and a
            // plain "urls" list. addCitation keeps the first URL stored under each index.
            val sourceObj = srcObj.optJSONObject("source")
            if (sourceObj != null) {
                val nUrl = sourceObj.optString("url").ifBlank {
                    sourceObj.optString("link").ifBlank { if (sourceObj.opt("source") is String) sourceObj.optString("source") else "" }
                }
                addCitation(citations, i + 1, nUrl, sourceObj.optString("name").ifBlank { sourceObj.optString("title") })
                
                val docsNested = sourceObj.optJSONArray("docs")
                if (docsNested != null) {
                    for (j in 0 until docsNested.length()) {
                        val docObj = docsNested.optJSONObject(j)
                        if (docObj != null) {
                            val metaNested = docObj.optJSONObject("metadata")
                            val lnk = metaNested?.optString("link")?.ifBlank { metaNested.optString("source").ifBlank { metaNested.optString("url") } }
                            addCitation(citations, j + 1, lnk, metaNested?.optString("title"))
                        }
                    }
                }
                
                val urlsArr = sourceObj.optJSONArray("urls")
                if (urlsArr != null) {
                    for (j in 0 until urlsArr.length()) {
                        val uStr = urlsArr.optString(j)
                        addCitation(citations, j + 1, uStr, "")
                    }
                }
            }
        }
        return citations
    }
    
    private fun addCitation(citations: MutableMap<Int, CitationInfo>, index: Int, url: String?, title: String?) {
        if (url == null) return
        val cleanUrl = url.trim()
        if (cleanUrl.startsWith("http://", ignoreCase = true) || cleanUrl.startsWith("https://", ignoreCase = true)) {
            val currentTitle = title?.trim() ?: ""
            val existing = citations[index]
            if (existing == null || (existing.title.isBlank() && currentTitle.isNotBlank())) {
                citations[index] = CitationInfo(index, cleanUrl, if (currentTitle.isNotBlank()) currentTitle else cleanUrl)
            }
        }
    }

    /**
     * Rewrites citation markers in an OpenWebUI reply and appends a Sources block listing each
     * distinct URL. Blank content is returned untouched. When there are no citations the text is
     * returned without a block, and ensureSourcesAndAssumptions adds its default later.
     */
    private fun formatCitationsAndSources(content: String, citations: Map<Int, CitationInfo>, modelName: String): String {
        if (content.isBlank()) return content
        
        var formatted = content
        
        formatted = formatted.replace("".toRegex()) { match ->
            val id = match.groupValues[1].toIntOrNull()
            val cite = if (id != null) citations[id] else null
            if (cite != null && cite.url.isNotBlank()) {
                " [${cite.index}](${cite.url}) "
            } else if (id != null) {
                " [$id] "
            } else {
                // A marker without a numeric id is left exactly as it matched.
                match.value
            }
        }.replace(" {2,}".toRegex(), " ")
            .replace("".toRegex(), "$1")
            .trim()
            
        // Citation markers are still renumbered above even when the map is empty; only the block
        // is skipped.
        if (citations.isEmpty()) return formatted
            
        val sb = StringBuilder(formatted)
        sb.append("\n\n[Sources:\n")
        
        // Duplicate URLs are listed once, under the first index in the map's order. If indexes 1
        // and 3 share a URL, only index 1 appears.
        val uniqueSources = citations.values.distinctBy { it.url }
        for (cite in uniqueSources) {
            // The title is shown with the URL in parentheses only when it is a real title, not the
            // URL copied in by addCitation.
            val displayStr = if (cite.title.isNotBlank() && cite.title != cite.url) {
                "${cite.title} (${cite.url})"
            } else {
                cite.url
            }
            sb.append("${cite.index}](${cite.url}) $displayStr\n")
        }
        sb.append("]")
        
        return sb.toString()
    }

/**
 * A blocking version of queryDirect for the caller's thread, since it is not a suspend function
 * and does not switch dispatchers. It picks the backend and a model label for each provider. With
 * an endpoint set, ROCKETCHAT and OFFLINE are answered through queryOllama; without one they
 * return a setup message.
 */
fun runDirectQuery(
    customSystemPrompt: String?,
    query: String,
    history: List<AiChatMessage>,
    defaultAssumption: String,
    defaultSource: String
): String {
    val systemPrompt = customSystemPrompt ?: buildSystemPrompt()
    
    // Each branch returns the raw reply, the model label and the provider whose label
    // ensureSourcesAndAssumptions may use.
    val (rawResponse, sourceModel, provider) = when (settings.aiProvider) {
        AiModelProvider.ROCKETCHAT -> {
            // Rocket.Chat is mapped to the local fallback service
            if (settings.aiEndpoint.isNotBlank()) {
                // queryOllama already turns failures into text; this catch turns anything still
                // thrown into an empty reply, which still gets the trailer.
                val res = try { queryOllama(query, history, systemPrompt = systemPrompt) } catch (e: Exception) { "" }
                Triple(res, settings.aiModel.ifBlank { "local" }, AiModelProvider.OLLAMA)
            } else {
                val res = "No AI provider configured. Set up an AI provider in Settings (:settings) to enable LLM responses."
                Triple(res, "offline", AiModelProvider.OFFLINE)
            }
        }
        AiModelProvider.OLLAMA -> {
            val res = queryOllama(query, history, systemPrompt = systemPrompt)
            // The fallback model labels here only name the model in the result; the request itself
            // uses each query method's own default.
            Triple(res, settings.aiModel.ifBlank { "qwen2.5-coder:3b" }, AiModelProvider.OLLAMA)
        }
        AiModelProvider.OPENWEB -> {
            val res = queryOpenWebUi(query, history, systemPrompt = systemPrompt)
            // When aiModel is blank, queryOpenWebUi sends its own default model name, while this
            // fixed label is what the result carries.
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
        // Unlike queryModel's OFFLINE branch, no local weather answer is tried here; a configured
        // endpoint is always sent to Ollama.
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
    
    // defaultSource is a non-null String here, so the Sources line, when missing, always uses it
    // rather than the model label.
    return ensureSourcesAndAssumptions(
        raw = rawResponse,
        modelName = sourceModel,
        provider = provider,
        defaultAssumption = defaultAssumption,
        defaultSource = defaultSource
    )
}
}

/**
 * The models a provider offers, from its model-list endpoint: Ollama /api/tags, OpenWebUI or
 * OpenAI-style {endpoint}/v1/models (or /api/models), and the Gemini, Claude and OpenAI list APIs.
 */
internal fun listModelsBody(apiKey: String, endpoint: String, provider: AiModelProvider, engine: AgentEngine): Result<List<String>> = runCatching {
    val base = endpoint.trim().trimEnd('/')
    val key = apiKey.trim()
    val req = Request.Builder().addHeader("User-Agent", "Velvador-Launcher/1.2")
    when (provider) {
        AiModelProvider.OLLAMA -> req.url("$base/api/tags")
        AiModelProvider.OPENWEB -> {
            val root = base.removeSuffix("/chat/completions")
            req.url(if (root.endsWith("/v1") || root.endsWith("/api")) "$root/models" else "$root/v1/models")
        }
        // Gemini takes the key in the URL and Claude in the x-api-key header. The Bearer header
        // below is added only for the other three providers.
        AiModelProvider.GEMINI -> req.url("https://generativelanguage.googleapis.com/v1beta/models?key=$key")
        AiModelProvider.CLAUDE -> req.url("https://api.anthropic.com/v1/models").addHeader("x-api-key", key)
        AiModelProvider.OPENAI -> req.url("https://api.openai.com/v1/models")
        // Providers without a model list throw; runCatching turns that into Result.failure
        // carrying this message.
        AiModelProvider.ROCKETCHAT, AiModelProvider.OFFLINE -> throw IllegalStateException("${provider.label} has no model list")
    }
    // Bearer auth is attached only when a key is present and the provider is Ollama, OpenWebUI or
    // OpenAI.
    if (key.isNotBlank() && provider in listOf(AiModelProvider.OLLAMA, AiModelProvider.OPENWEB, AiModelProvider.OPENAI)) {
        req.addHeader("Authorization", "Bearer $key")
    }
    engine.httpClient.newCall(req.build()).execute().use { response ->
        val bodyStr = response.body?.string() ?: ""
        // A non-2xx response fails with the status code and at most the first 200 characters of
        // the body.
        if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}: ${bodyStr.take(200)}")
        val json = JSONObject(bodyStr)
        // Ollama and Gemini list under "models" (Gemini names start with "models/"), the others under "data".
        val arr = json.optJSONArray("models") ?: json.optJSONArray("data") ?: JSONArray()
        (0 until arr.length()).mapNotNull { i ->
            val m = arr.optJSONObject(i) ?: return@mapNotNull arr.optString(i).ifBlank { null }
            // An object entry uses "id", otherwise "name" with any "models/" prefix removed, so
            // {"name":"models/foo"} gives "foo". Plain string entries are used as-is, blank names
            // are dropped, and the result is sorted alphabetically.
            m.optString("id").ifBlank { m.optString("name").removePrefix("models/") }.ifBlank { null }
        }.sorted()
    }
}
