package org.velvador.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.model.SuperKeyOption
import org.velvador.launcher.service.AiUsageStats
import org.velvador.launcher.theme.VelvadorTheme

@Composable
fun SuperKeyStep(
    selected: SuperKeyOption,
    onSelect: (SuperKeyOption) -> Unit,
) {
    val current = VelvadorTheme.current

    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The header and footer are list items, so they scroll with the options.
        item { SuperKeyStepHeader(current) }

        items(SuperKeyOption.values()) { option ->
            SuperKeyRow(
                option = option,
                selected = selected,
                current = current,
                onSelect = onSelect,
            )
        }

        item { SuperKeyStepFooter(current) }
    }
}

@Composable
fun AiConfigStep(
    provider: AiModelProvider,
    onProviderChange: (AiModelProvider) -> Unit,
    endpoint: String,
    onEndpointChange: (String) -> Unit,
    model: String,
    onModelChange: (String) -> Unit,
    apiKey: String,
    onApiKeyChange: (String) -> Unit,
    organization: String = "",
    onOrganizationChange: (String) -> Unit = {},
    project: String = "",
    onProjectChange: (String) -> Unit = {},
    usageStats: AiUsageStats = AiUsageStats(),
    onUsageClick: () -> Unit = {},
    onListModels: suspend (AiModelProvider, String, String) -> Result<List<String>> = { _, _, _ -> Result.success(emptyList()) },
    onFetchingChanged: (Boolean) -> Unit = {},
) {
    val current = VelvadorTheme.current
    val scope = rememberCoroutineScope()

    // Keyed on provider, so the model list, fetch flag and error clear when the provider changes.
    // Edits to the endpoint or key keep them.
    val availableModels = remember(provider) { mutableStateOf<List<String>>(emptyList()) }
    val isFetchingModels = remember(provider) { mutableStateOf(false) }
    val modelFetchError = remember(provider) { mutableStateOf<String?>(null) }

    // Auto-fetch models when provider, URL or key changes (600ms debounce)
    LaunchedEffect(provider, endpoint, apiKey) {
        // Each change of provider, endpoint or key cancels this coroutine while it waits, so a
        // fetch runs only once input has been still for 600ms. The model is not a key, so picking
        // a model never starts a fetch.
        delay(600)
        fetchModelsNow(apiKey, endpoint, provider, onListModels, availableModels, modelFetchError, isFetchingModels, model, onModelChange)
    }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        aiConfigStepContent(current, provider, onProviderChange, endpoint, onEndpointChange, onFetchingChanged, model, onModelChange, apiKey, onApiKeyChange, organization, onOrganizationChange, project, onProjectChange, availableModels, isFetchingModels, scope, onListModels, modelFetchError, usageStats, onUsageClick, this)
    }
}
