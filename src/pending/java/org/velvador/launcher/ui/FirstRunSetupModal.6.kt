package org.velvador.launcher.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.CameraNotchLocation
import org.velvador.launcher.model.CarouselStyle
import org.velvador.launcher.model.RolodexScrollMode
import org.velvador.launcher.model.SearchBarPlacement
import org.velvador.launcher.service.AiUsageStats
import org.velvador.launcher.theme.VelvadorTheme
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * Fetch the available models for the setup-page AI provider, given the current
 * (possibly not-yet-saved) API key and endpoint -- skipped until the credential
 * looks plausibly complete. On success the model catalog fills the Model
 * dropdown and, if the currently-selected model is blank, or is the provider's
 * default model and not one of the available ones, snaps to the first
 * available model. On failure the list is cleared and the error is recorded.
 */
private suspend fun fetchModelsNow(
  apiKey: String,
  endpoint: String,
  provider: org.velvador.launcher.model.AiModelProvider,
  fetchModels: suspend (org.velvador.launcher.model.AiModelProvider, String, String) -> Result<List<String>>,
  availableModels: androidx.compose.runtime.MutableState<List<String>>,
  modelFetchError: androidx.compose.runtime.MutableState<String?>,
  isFetchingModels: androidx.compose.runtime.MutableState<Boolean>,
  currentModel: String,
  onModelSelected: (String) -> Unit,
) {
  val trimmedApiKey = apiKey.trim()
  val trimmedEndpoint = endpoint.trim()
  val credentialLooksComplete =
    when (provider) {
      // These providers never fetch a model list, so the dropdown always stays empty for them.
      org.velvador.launcher.model.AiModelProvider.OFFLINE,
      org.velvador.launcher.model.AiModelProvider.ROCKETCHAT -> false

      // OLLAMA needs only an endpoint. The "http" prefix test also accepts "https" and any letter
      // case.
      org.velvador.launcher.model.AiModelProvider.OLLAMA ->
        trimmedEndpoint.startsWith("http", ignoreCase = true)

      // OPENWEB needs both an http endpoint and a key of at least 8 characters.
      org.velvador.launcher.model.AiModelProvider.OPENWEB ->
        trimmedEndpoint.startsWith("http", ignoreCase = true) && trimmedApiKey.length >= 8

      // Hosted providers use their fixed endpoint, so only the key length (at least 8 characters)
      // gates the fetch.
      org.velvador.launcher.model.AiModelProvider.GEMINI,
      org.velvador.launcher.model.AiModelProvider.CLAUDE,
      org.velvador.launcher.model.AiModelProvider.OPENAI -> trimmedApiKey.length >= 8
    }
  // Any credential that fails the check (including OFFLINE and ROCKETCHAT) clears the list, the
  // error and the spinner. This keeps a previous provider's or key's models from lingering in the
  // dropdown.
  if (!credentialLooksComplete) {
    availableModels.value = emptyList()
    modelFetchError.value = null
    isFetchingModels.value = false
    return
  }
  isFetchingModels.value = true
  modelFetchError.value = null
  // The provider gets the trimmed values, so stray spaces pasted into the key or endpoint do not
  // reach the request.
  val result = fetchModels(provider, trimmedEndpoint, trimmedApiKey)
  // The spinner is cleared before the result is read, so it stops on both success and failure.
  isFetchingModels.value = false
  result.onSuccess { models ->
    availableModels.value = models
    // This only replaces a blank model, or the provider default when the fetched list lacks it. A
    // non-default model the user picked is kept even if it is not in the list. An empty list never
    // changes the selection.
    if (
      models.isNotEmpty() &&
        (currentModel.isBlank() ||
          (currentModel == provider.defaultModel && currentModel !in models))
    ) {
      onModelSelected(models.first())
    }
  }
  result.onFailure { error ->
    availableModels.value = emptyList()
    // Failures with a null message still show a non-empty error, so the UI can tell a failure
    // apart from "no error yet".
    modelFetchError.value = error.message ?: "Failed to fetch models"
  }
}

/**
 * Emits the AI section as separate lazy items: a header, one chip per provider, then the fields
 * block.
 */
private fun aiConfigLazyContent(
  theme: VelvadorThemeDefinition,
  selectedProvider: org.velvador.launcher.model.AiModelProvider,
  onProviderChange: (org.velvador.launcher.model.AiModelProvider) -> Unit,
  customEndpoint: String,
  onEndpointChange: (String) -> Unit,
  onAiEndpointDone: ((String) -> Unit)?,
  customModel: String,
  onModelChange: (String) -> Unit,
  apiKey: String,
  onApiKeyChange: (String) -> Unit,
  savedApiKeyPlaceholder: String?,
  onAiApiKeyDone: ((String) -> Unit)?,
  savedModelPlaceholder: String?,
  onAiModelDone: ((String) -> Unit)?,
  availableModels: MutableState<List<String>>,
  isFetchingModels: MutableState<Boolean>,
  fetchScope: CoroutineScope,
  fetchModels: (suspend (org.velvador.launcher.model.AiModelProvider, String, String) -> Result<List<String>>)?,
  modelFetchError: MutableState<String?>,
  aiStats: AiUsageStats?,
  onRefreshAiStats: (() -> Unit)?,
  lazyListScope: LazyListScope,
) {
  lazyListScope.item {
    AiConfigHeader(theme = theme)
  }
  // Chips follow the enum's declaration order, and exactly one is selected, the one equal to
  // selectedProvider.
  lazyListScope.items(org.velvador.launcher.model.AiModelProvider.values()) { provider ->
    AiProviderChip(
      label = provider.label(),
      selected = selectedProvider == provider,
      theme = theme,
      onClick = { onProviderChange(provider) },
    )
  }
  lazyListScope.item {
    AiConfigFields(
      selectedProvider = selectedProvider,
      customEndpoint = customEndpoint,
      onEndpointChange = onEndpointChange,
      onAiEndpointDone = onAiEndpointDone,
      customModel = customModel,
      onModelChange = onModelChange,
      apiKey = apiKey,
      onApiKeyChange = onApiKeyChange,
      savedApiKeyPlaceholder = savedApiKeyPlaceholder,
      onAiApiKeyDone = onAiApiKeyDone,
      savedModelPlaceholder = savedModelPlaceholder,
      onAiModelDone = onAiModelDone,
      theme = theme,
      availableModels = availableModels,
      isFetchingModels = isFetchingModels,
      fetchScope = fetchScope,
      fetchModels = fetchModels,
      modelFetchError = modelFetchError,
      aiStats = aiStats,
      onRefreshAiStats = onRefreshAiStats,
    )
  }
}

/** Setup step for pinned apps and the launcher's layout and style options. */
@Composable
fun AppsAndStyleStep(
  allApps: List<AppInfo>,
  selectedPinned: List<String>,
  onTogglePin: (String) -> Unit,
  autoRankByUsage: Boolean,
  onUsageSortChange: (Boolean) -> Unit,
  appLabelsVisible: Boolean = true,
  onAppLabelsVisibleChange: (Boolean) -> Unit = {},
  appIconsVisible: Boolean = true,
  onAppIconsVisibleChange: (Boolean) -> Unit = {},
  cameraNotchLocation: CameraNotchLocation = CameraNotchLocation.AUTO,
  onCameraNotchLocationChange: (CameraNotchLocation) -> Unit = {},
  leftEdgeButtonIndex: Int = 0,
  onLeftEdgeButtonIndexChange: (Int) -> Unit = {},
  rightEdgeButtonIndex: Int = 0,
  onRightEdgeButtonIndexChange: (Int) -> Unit = {},
  bottomEdgeButtonIndex: Int = 0,
  onBottomEdgeButtonIndexChange: (Int) -> Unit = {},
  screenButtonsShowCategories: Boolean = true,
  onScreenButtonsShowCategoriesChange: (Boolean) -> Unit = {},
  screenButtonsShowRecent: Boolean = true,
  onScreenButtonsShowRecentChange: (Boolean) -> Unit = {},
  screenButtonsShowFavorites: Boolean = true,
  onScreenButtonsShowFavoritesChange: (Boolean) -> Unit = {},
  searchBarPlacement: SearchBarPlacement = SearchBarPlacement.AUTO,
  onSearchBarPlacementChange: (SearchBarPlacement) -> Unit = {},
  carouselShowButtonHints: Boolean = true,
  onCarouselShowButtonHintsChange: (Boolean) -> Unit = {},
  carouselStyle: CarouselStyle = CarouselStyle.AUTO,
  onCarouselStyleChange: (CarouselStyle) -> Unit = {},
  rolodexScrollMode: RolodexScrollMode = RolodexScrollMode.FREE_2D,
  onRolodexScrollModeChange: (RolodexScrollMode) -> Unit = {},
  rolodexColumnCount: Int = 3,
  onRolodexColumnCountChange: (Int) -> Unit = {},
  selectedPageIndex: Int = 1,
  perPagePins: Map<Int, Set<String>> = emptyMap(),
  onPageIndexChange: (Int) -> Unit = {},
  onDone: () -> Unit = {},
) {
  val theme = VelvadorTheme.current
  val config = LocalConfiguration.current
  // A hardware keyboard is assumed when the configuration reports QWERTY, the
  // key map has a Q key, or the device model name mentions "Titan".
  val hasPhysicalKeyboard =
    remember(config) {
      config.keyboard == android.content.res.Configuration.KEYBOARD_QWERTY ||
        android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_Q) ||
        Build.MODEL.contains("Titan", ignoreCase = true)
    }
  // 600 dp or more of screen height counts as tall.
  val tallScreen = config.screenHeightDp >= 600
  // Null means no setting row is expanded. The state is remembered so the open row survives
  // recomposition.
  val expandedSetting = remember { mutableStateOf<String?>(null) }
  // A page with no entry in perPagePins counts as 0 pinned apps.
  val pinnedCountOnPage = perPagePins[selectedPageIndex]?.size ?: 0
  // Cumulative across pages for the setup page's header counter/progress bar.
  val totalPinnedAcrossPages = perPagePins.values.sumOf { it.size }

  // Every step row is laid out lazily with 8 dp between items.
  LazyColumn(
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    appsAndStyleStepContent(
      appIconsVisible = appIconsVisible,
      allApps = allApps,
      theme = theme,
      onAppLabelsVisibleChange = onAppLabelsVisibleChange,
      appLabelsVisible = appLabelsVisible,
      onAppIconsVisibleChange = onAppIconsVisibleChange,
      cameraNotchLocation = cameraNotchLocation,
      onCameraNotchLocationChange = onCameraNotchLocationChange,
      leftEdgeButtonIndex = leftEdgeButtonIndex,
      onLeftEdgeButtonIndexChange = onLeftEdgeButtonIndexChange,
      rightEdgeButtonIndex = rightEdgeButtonIndex,
      onRightEdgeButtonIndexChange = onRightEdgeButtonIndexChange,
      bottomEdgeButtonIndex = bottomEdgeButtonIndex,
      onBottomEdgeButtonIndexChange = onBottomEdgeButtonIndexChange,
      onScreenButtonsShowCategoriesChange = onScreenButtonsShowCategoriesChange,
      screenButtonsShowCategories = screenButtonsShowCategories,
      onScreenButtonsShowRecentChange = onScreenButtonsShowRecentChange,
      screenButtonsShowRecent = screenButtonsShowRecent,
      onScreenButtonsShowFavoritesChange = onScreenButtonsShowFavoritesChange,
      screenButtonsShowFavorites = screenButtonsShowFavorites,
      onDone = onDone,
      onCarouselShowButtonHintsChange = onCarouselShowButtonHintsChange,
      carouselShowButtonHints = carouselShowButtonHints,
      searchBarPlacement = searchBarPlacement,
      onSearchBarPlacementChange = onSearchBarPlacementChange,
      carouselStyle = carouselStyle,
      hasPhysicalKeyboard = hasPhysicalKeyboard,
      tallScreen = tallScreen,
      onCarouselStyleChange = onCarouselStyleChange,
      rolodexScrollMode = rolodexScrollMode,
      onRolodexScrollModeChange = onRolodexScrollModeChange,
      rolodexColumnCount = rolodexColumnCount,
      onRolodexColumnCountChange = onRolodexColumnCountChange,
      onUsageSortChange = onUsageSortChange,
      autoRankByUsage = autoRankByUsage,
      totalPinnedAcrossPages = totalPinnedAcrossPages,
      onPageIndexChange = onPageIndexChange,
      selectedPageIndex = selectedPageIndex,
      expandedSetting = expandedSetting,
      pinnedCountOnPage = pinnedCountOnPage,
      selectedPinned = selectedPinned,
      onTogglePin = onTogglePin,
    )
  }
}
