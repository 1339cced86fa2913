/*
 * Holds every launcher preference in one immutable value, with a default for each field, so a bare
 * UserSettings() is a complete configuration. Because every property is a val, changing a
 * preference means building a new instance, for example with the data-class copy(), and equality
 * compares all fields at once.
 */
package org.velvador.launcher.model

/**
 * Text fields default to empty strings and collections to empty sets or maps, except
 * mixedFeedUrls, which starts from CuratedTechFeeds.defaultMixedFeedUrls. customNewsFeedsJson
 * starts as "[]", the JSON text for an empty list. selectedNewsFeedUrl and selectedNewsFeedName
 * default to a matching TechCrunch pair, so a change to one usually needs the other. The numeric
 * defaults are a scrim alpha of 0.25f, three rolodex columns and zero notch offsets.
 */
data class UserSettings(
    val superKey: SuperKeyOption = SuperKeyOption.ALT,
    val aiProvider: AiModelProvider = AiModelProvider.OFFLINE,
    val aiEndpoint: String = "",
    val aiModel: String = "",
    val aiApiKey: String = "",
    val rocketChatUserId: String = "",
    val rocketChatPrefix: String = "",
    val pinnedPackages: Set<String> = emptySet(),
    val customAppShortcuts: Map<String, String> = emptyMap(),
    val useUsageHistorySorting: Boolean = false,
    val isFirstRunDone: Boolean = false,
    val wallpaperScrimAlpha: Float = 0.25f,
    val wallpaperScaleMode: WallpaperScaleMode = WallpaperScaleMode.FILL,
    val showAsciiHero: Boolean = true,
    val clockStyle: ClockStyle = ClockStyle.BOXED,
    val selectedIconPack: String = "",
    val weatherCity: String = "",
    val useFahrenheit: Boolean = false,
    val showWeather: Boolean = true,
    val showSurfReport: Boolean = true,
    val surfSpotOverride: String = "",
    val clockSubWidget: ClockSubWidget = ClockSubWidget.SURF,
    val selectedNewsFeedUrl: String = "https://techcrunch.com/feed/",
    val selectedNewsFeedName: String = "TechCrunch",
    val customNewsFeedsJson: String = "[]",
    val mixedFeedUrls: Set<String> = CuratedTechFeeds.defaultMixedFeedUrls,
    val likedArticleIds: Set<String> = emptySet(),
    val dislikedArticleIds: Set<String> = emptySet(),
    val likedSources: Set<String> = emptySet(),
    val dislikedSources: Set<String> = emptySet(),
    val likedKeywords: Set<String> = emptySet(),
    val dislikedKeywords: Set<String> = emptySet(),
    val workspaceExcludedPackages: Map<Int, Set<String>> = emptyMap(),
    val hideSystemStatusBar: Boolean = true,
    val cameraNotchBridge: Boolean = true,
    val cameraNotchLocation: CameraNotchLocation = CameraNotchLocation.AUTO,
    val cameraNotchOffsetX: Int = 0,
    val cameraNotchOffsetY: Int = 0,
    val cameraNotchRadiusOffset: Int = 0,
    val notchNotificationAnimation: Boolean = true,
    val notchChargingAnimation: Boolean = true,
    val notchThermalWarning: Boolean = true,
    val searchBarPlacement: SearchBarPlacement = SearchBarPlacement.AUTO,
    val autoHideSearchBar: Boolean = true,
    val wallpaperApiEndpoint: String = "",
    val wallpaperApiToken: String = "",
    val carouselStyle: CarouselStyle = CarouselStyle.AUTO,
    val rolodexScrollMode: RolodexScrollMode = RolodexScrollMode.FREE_2D,
    val rolodexColumns: Int = 3
)
