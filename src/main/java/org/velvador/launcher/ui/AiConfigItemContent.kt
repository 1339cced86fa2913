/*
 * Builds the AI settings block shown inside one lazy-list item: input fields whose labels and
 * meaning depend on the selected provider, a model discovery panel for some providers, and a usage
 * telemetry card. The displayed values come only from the constructor, and edits leave only
 * through the on...Change callbacks, so typed text appears only once the caller passes the updated
 * values back in. Three MutableState holders are shared with the caller and with fetchAiModels.
 * Reading their values during composition makes this block recompose whenever any of them changes.
 * A model fetch starts only from a click, and it runs as a coroutine launched on the supplied
 * CoroutineScope.
 */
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.service.AiUsageStats
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * Keeps every input as a constructor property so one instance can be called as a composable.
 * endpoint, model and apiKey are shared slots whose meaning changes by provider: for ROCKETCHAT,
 * endpoint is the server URL, model is the target channel and apiKey is the auth token.
 * rocketUserId and rocketPrefix are used only in the ROCKETCHAT branch.
 */
internal class AiConfigItemContent(
    private val provider: AiModelProvider,
    private val endpoint: String,
    private val onEndpointChange: (String) -> Unit,
    private val onTextFieldFocusChange: (Boolean) -> Unit,
    private val model: String,
    private val onModelChange: (String) -> Unit,
    private val apiKey: String,
    private val onApiKeyChange: (String) -> Unit,
    private val rocketUserId: String,
    private val onRocketUserIdChange: (String) -> Unit,
    private val rocketPrefix: String,
    private val onRocketPrefixChange: (String) -> Unit,
    private val theme: VelvadorThemeDefinition,
    private val availableModels: MutableState<List<String>>,
    private val isFetchingModels: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val onListModels: suspend (AiModelProvider, String, String) -> Result<List<String>>,
    private val modelFetchError: MutableState<String?>,
    private val aiUsageStats: AiUsageStats,
    private val onResetAiStats: () -> Unit
) {
    /**
     * As an operator invoke, an instance is called like a function from the lazy item. The layout
     * always runs in this order: top spacer, provider fields, the discovery panel where it
     * applies, then the telemetry card.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(modifier = Modifier.height(4.dp))
        // Each branch chooses which shared values to show and under which label. No branch writes
        // any state directly; each field forwards changes through its callback and reports focus
        // through onTextFieldFocusChange.
        when (provider) {
            // Five fields, the only branch that shows rocketUserId and rocketPrefix. The prefix
            // label marks it as optional, so an empty value is expected here.
            AiModelProvider.ROCKETCHAT -> {
                SetupTextField(
                    label = "Rocket.Chat Server URL:",
                    value = endpoint,
                    onChange = onEndpointChange,
                    onFocusChange = onTextFieldFocusChange,
                )
                SetupTextField(
                    label = "Target Channel (without #):",
                    value = model,
                    onChange = onModelChange,
                    onFocusChange = onTextFieldFocusChange,
                )
                SetupTextField(
                    label = "Personal Access Token / Auth Token:",
                    value = apiKey,
                    onChange = onApiKeyChange,
                    onFocusChange = onTextFieldFocusChange,
                )
                SetupTextField(
                    label = "Rocket.Chat User ID:",
                    value = rocketUserId,
                    onChange = onRocketUserIdChange,
                    onFocusChange = onTextFieldFocusChange,
                )
                SetupTextField(
                    label = "Command Prefix (optional, e.g. !ai or blank):",
                    value = rocketPrefix,
                    onChange = onRocketPrefixChange,
                    onFocusChange = onTextFieldFocusChange,
                )
            }

            // OPENWEB and OLLAMA both show endpoint, model and apiKey in that order. Only the
            // labels differ, and for OLLAMA the token is labelled optional.
            AiModelProvider.OPENWEB -> {
                SetupTextField(
                    label = "OpenWebUI / OpenAI Endpoint (e.g. http://127.0.0.1:3000):",
                    value = endpoint,
                    onChange = onEndpointChange,
                    onFocusChange = onTextFieldFocusChange,
                )
                SetupTextField(
                    label = "Model (e.g. gpt-4o-mini, llama3.2):",
                    value = model,
                    onChange = onModelChange,
                    onFocusChange = onTextFieldFocusChange,
                )
                SetupTextField(
                    label = "API Key / Bearer Token:",
                    value = apiKey,
                    onChange = onApiKeyChange,
                    onFocusChange = onTextFieldFocusChange,
                )
            }

            AiModelProvider.OLLAMA -> {
                SetupTextField(
                    label = "Ollama Endpoint (e.g. http://127.0.0.1:11434):",
                    value = endpoint,
                    onChange = onEndpointChange,
                    onFocusChange = onTextFieldFocusChange,
                )
                SetupTextField(
                    label = "Model Name (e.g. llama3.2, mistral):",
                    value = model,
                    onChange = onModelChange,
                    onFocusChange = onTextFieldFocusChange,
                )
                SetupTextField(
                    label = "Optional Auth Token:",
                    value = apiKey,
                    onChange = onApiKeyChange,
                    onFocusChange = onTextFieldFocusChange,
                )
            }

            // Three providers share one branch and differ only by label. For GEMINI the fields
            // read "Gemini API Key:" and "Model (default: gemini-1.5-flash):". For CLAUDE and
            // OPENAI they read "API Key:" and "Model Name:". No endpoint field appears here, yet
            // the current endpoint value is still passed to fetchAiModels below.
            AiModelProvider.CLAUDE,
            AiModelProvider.GEMINI,
            AiModelProvider.OPENAI -> {
                SetupTextField(
                    label = "${if (provider == AiModelProvider.GEMINI) "Gemini API Key" else "API Key"}:",
                    value = apiKey,
                    onChange = onApiKeyChange,
                    onFocusChange = onTextFieldFocusChange,
                )
                SetupTextField(
                    label = "Model ${if (provider == AiModelProvider.GEMINI) "(default: gemini-1.5-flash)" else "Name"}:",
                    value = model,
                    onChange = onModelChange,
                    onFocusChange = onTextFieldFocusChange,
                )
            }

            // OFFLINE shows only an explanatory line and no inputs, so none of the change
            // callbacks can fire for it.
            AiModelProvider.OFFLINE -> {
                Text(
                    text = "Offline mode uses local built-in Android device intent routing only.",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                    color = theme.colors.onSurfaceMuted
                )
            }
        }
        // Discovery is offered for every provider except OFFLINE and ROCKETCHAT. For Rocket.Chat
        // the model slot holds a channel name rather than a model, so the panel is left out.
        if (provider != AiModelProvider.OFFLINE &&
            provider != AiModelProvider.ROCKETCHAT
        ) {
            Spacer(modifier = Modifier.height(6.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(theme.colors.surfaceVariant.copy(alpha = 0.5f))
                    .border(
                        0.5.dp,
                        theme.colors.border,
                        RoundedCornerShape(6.dp)
                    )
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With three fetched names the header reads "AVAILABLE MODELS (3)". With an
                    // empty list it falls back to "MODEL DISCOVERY", whether or not a fetch has
                    // been tried.
                    Text(
                        text = if (availableModels.value.isNotEmpty()) {
                            "⠶ AVAILABLE MODELS (${availableModels.value.size})"
                        } else {
                            "⠶ MODEL DISCOVERY"
                        },
                        color = theme.colors.primary,
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(theme.colors.primary.copy(alpha = 0.15f))
                            .border(
                                0.5.dp,
                                theme.colors.primary,
                                RoundedCornerShape(4.dp)
                            )
                            .clickable(enabled = !isFetchingModels.value) {
                                // The click is disabled while isFetchingModels.value is true, so
                                // this button cannot launch a second request while it reads busy.
                                // fetchAiModels receives the three state holders directly, and any
                                // value it writes to them shows up here through recomposition. The
                                // suspend call runs inside coroutineScope.launch because a click
                                // callback cannot suspend.
                                coroutineScope.launch {
                                    fetchAiModels(
                                        apiKey = apiKey,
                                        endpoint = endpoint,
                                        provider = provider,
                                        onListModels = onListModels,
                                        availableModels = availableModels,
                                        modelFetchError = modelFetchError,
                                        isFetchingModels = isFetchingModels,
                                        currentModel = model,
                                        onModelChange = onModelChange,
                                    )
                                }
                            }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // The button label follows the same busy flag that disables the click, so
                        // "FETCHING..." and the disabled state always appear together.
                        Text(
                            text = if (isFetchingModels.value) "⠶ FETCHING..." else "⠶ FETCH MODELS",
                            color = theme.colors.primary,
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                // The status area shows exactly one view, checked in priority order: busy, then
                // error, then an empty-list hint, then the list. A non-empty list from an earlier
                // fetch is therefore hidden while a fetch runs or while modelFetchError is
                // non-null.
                if (isFetchingModels.value) {
                    Text(
                        text = "⠶ Querying ${provider.label} for valid models...",
                        fontFamily = FontFamily.Monospace,
                        fontSize = 9.sp,
                        color = theme.colors.onSurfaceMuted
                    )
                } else if (modelFetchError.value != null) {
                    // The error message is shown as stored after a fixed glyph and coloured with
                    // the theme's error colour. The check above guarantees it is non-null at this
                    // point.
                    Text(
                        text = "\u2871 ${modelFetchError.value}",
                        fontFamily = FontFamily.Monospace,
                        fontSize = 9.sp,
                        color = theme.colors.error
                    )
                } else if (availableModels.value.isEmpty()) {
                    // Reached only when nothing is loading, no error is set and the list is empty,
                    // including before any fetch has happened.
                    Text(
                        text = "Enter valid endpoint / API key above to auto-load models.",
                        fontFamily = FontFamily.Monospace,
                        fontSize = 9.sp,
                        color = theme.colors.onSurfaceMuted
                    )
                } else {
                    // The row is scrolled horizontally and laid out lazily, so a long model list
                    // does not stretch the card.
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Each fetched name becomes one AiModelItemContent. It receives the
                        // current model and onModelChange, so picking a name goes out through the
                        // same callback the model text field uses.
                        items(availableModels.value) { fetchedModel ->
                            AiModelItemContent(fetchedModel, model, theme, onModelChange)
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        // The telemetry card appears for every provider, OFFLINE included. It reads only the
        // aiUsageStats snapshot passed in, so new numbers appear only when the caller supplies a
        // new one.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(theme.colors.surfaceVariant.copy(alpha = 0.5f))
                .border(
                    0.5.dp,
                    theme.colors.border,
                    RoundedCornerShape(6.dp)
                )
                .padding(8.dp)
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = ":: AI USAGE TELEMETRY",
                        color = theme.colors.primary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // The reset link appears only after at least one request has been counted.
                    // Tapping it just calls onResetAiStats, and clearing the numbers is left to
                    // the caller.
                    if (aiUsageStats.totalRequests > 0) {
                        Text(
                            text = "[Reset Stats]",
                            modifier = Modifier.clickable { onResetAiStats() },
                            color = theme.colors.error,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                // Prints the three counters exactly as stored and adds nothing itself. For
                // example, 5 total, 4 successful and 1 failed renders as "Total Requests: 5 (4 ok,
                // 1 err)".
                Text(
                    text = "Total Requests: ${aiUsageStats.totalRequests} (${aiUsageStats.successfulRequests} ok, ${aiUsageStats.failedRequests} err)",
                    color = theme.colors.onSurface,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
                // candidateTokens is shown under the label Response next to promptTokens, in a
                // muted colour below the request totals.
                Text(
                    text = "Prompt Tokens: ${aiUsageStats.promptTokens} | Response: ${aiUsageStats.candidateTokens}",
                    color = theme.colors.onSurfaceMuted,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
                // totalTokens is printed as stored rather than computed here from the two counts
                // above. lastLatencyMs gets an ms suffix, so 820 renders as "Last Latency: 820ms".
                Text(
                    text = "Total Tokens: ${aiUsageStats.totalTokens} | Last Latency: ${aiUsageStats.lastLatencyMs}ms",
                    color = theme.colors.secondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
