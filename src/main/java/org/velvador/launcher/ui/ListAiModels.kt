/*
 * Fetches the model names a provider offers by delegating to the view model with the given
 * endpoint and key.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AiModelProvider

internal suspend fun listAiModels(
	viewModel: LauncherViewModel,
	provider: AiModelProvider,
	apiKey: String,
	baseUrl: String
): Result<List<String>> = viewModel.listAvailableAiModels(provider, baseUrl, apiKey)
