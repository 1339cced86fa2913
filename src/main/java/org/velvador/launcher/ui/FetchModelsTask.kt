/*
 * Passes all nine arguments, in order, to fetchModelsNow and adds nothing else. The three
 * MutableState holders are passed on as the same objects, so any value fetchModelsNow writes into
 * them is seen by whoever holds them here.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.velvador.launcher.model.AiModelProvider

suspend fun CoroutineScope.fetchAiModels(
    apiKey: String,
    endpoint: String,
    provider: AiModelProvider,
    onListModels: suspend (AiModelProvider, String, String) -> Result<List<String>>,
    availableModels: MutableState<List<String>>,
    modelFetchError: MutableState<String?>,
    isFetchingModels: MutableState<Boolean>,
    currentModel: String,
    onModelChange: (String) -> Unit,
) {
    fetchModelsNow(
        apiKey, endpoint, provider, onListModels,
        availableModels, modelFetchError, isFetchingModels, currentModel, onModelChange,
    )
}
