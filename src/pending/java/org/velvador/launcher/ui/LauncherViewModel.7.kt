package org.velvador.launcher.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.velvador.launcher.MainActivity
import org.velvador.launcher.agent.ParsedPrompt
import org.velvador.launcher.agent.PromptParser
import org.velvador.launcher.model.CarouselStyle
import org.velvador.launcher.model.ClockStyle
import org.velvador.launcher.model.ClockSubWidget
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.RolodexScrollMode
import org.velvador.launcher.model.SearchItem
import org.velvador.launcher.model.WallpaperScaleMode
import org.velvador.launcher.service.ContactsService
import org.velvador.launcher.service.FuzzySearchEngine
import org.velvador.launcher.theme.Velvador100ThemesRepository
import org.velvador.launcher.theme.VelvadorThemes
import org.velvador.launcher.theme.ThemeConfigManager

class LauncherViewModel(
    application: Application,
    private val contactsService: ContactsService,
    private val themeConfigManager: ThemeConfigManager
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(LauncherUiState())

    // Parses the submitted prompt text and dispatches the matching terminal-style command.
    fun onPromptSubmit() {
        // Surrounding whitespace is trimmed, so input made only of spaces counts as empty. An
        // empty prompt acts as Enter on the current screen: workspace 4 launches the highlighted
        // notification, and every other workspace launches the centred carousel app.
        val currentInput = _uiState.value.promptText.trim()
        if (currentInput.isEmpty()) {
            if (_uiState.value.activeWorkspace == 4) {
                launchHighlightedNotification()
            } else {
                launchCenteredCarouselApp()
            }
            return
        }

        // Handle Fuzzy Search Selection Enter
        val searchItems = _uiState.value.searchItems
        val selectedIndex = _uiState.value.selectedSearchIndex
        // A visible search result takes priority over command parsing, so Enter runs the selected
        // item whatever was typed. The bounds check stops a stale index from throwing once the
        // result list shrinks. Because the index resets to 0, a fresh result list selects its
        // first entry.
        if (searchItems.isNotEmpty() && selectedIndex >= 0 && selectedIndex < searchItems.size) {
            val item = searchItems[selectedIndex]
            // The prompt and search state are cleared before the action runs. Anything the action
            // writes to the prompt, such as the SMS prefill, is therefore not wiped afterwards.
            _uiState.update { it.copy(matchingAutocompleteApps = emptyList(), matchingAutocompleteContacts = emptyList(), directDialNumber = null, directSmsDraft = null, showAutocomplete = false, promptText = "", selectedSearchIndex = 0, isSearchActive = false) }
            when (item) {
                is SearchItem.App -> {
                    launchApp(item.app)
                }
                is SearchItem.Contact -> {
                    if (item.isSmsMode) {
                        populateSmsPrompt(item.contact.name)
                    } else {
                        dialContact(item.contact)
                    }
                }
                is SearchItem.DirectDial -> {
                    dialNumber(item.number)
                }
                is SearchItem.DirectSms -> {
                    sendSms(item.draft.phoneNumber, item.draft.message, item.draft.recipientName)
                }
            }
            return
        }

        // These four values are read before the state is cleared below. After that update they
        // would always be null or empty, so the SMS draft, direct-dial and top-contact fallbacks
        // further down depend on this order.
        val directDial = _uiState.value.directDialNumber
        val topContact = _uiState.value.matchingAutocompleteContacts.firstOrNull()
        val topApp = _uiState.value.matchingAutocompleteApps.firstOrNull()
        val directSms = _uiState.value.directSmsDraft

        // Clear search state on submission
        _uiState.update { it.copy(matchingAutocompleteApps = emptyList(), matchingAutocompleteContacts = emptyList(), directDialNumber = null, directSmsDraft = null, showAutocomplete = false, promptText = "", selectedSearchIndex = 0, isSearchActive = false) }

        val parsed = PromptParser.parse(currentInput)

        when (parsed) {
            is ParsedPrompt.SendSms -> {
                // A pending SMS draft is used only when it has a non-blank number. Otherwise the
                // raw input is parsed again against the loaded contacts.
                if (directSms != null && directSms.phoneNumber.isNotBlank()) {
                    sendSms(directSms.phoneNumber, directSms.message, directSms.recipientName)
                } else {
                    val result = contactsService.parseSmsQuery(currentInput, _uiState.value.allContacts)
                    val resolvedNum = result.resolvedNumber
                    // Recipients are tried in this order: the number resolved by the parser, then
                    // a recipient that is itself a phone number, then the best single contact
                    // match. If nothing matches, a missing contacts permission leads to a
                    // permission request instead of a "not found" error.
                    when {
                        !resolvedNum.isNullOrBlank() -> {
                            // When the parser resolved a number but no contact, the typed
                            // recipient text becomes the display name.
                            sendSms(resolvedNum, result.message, result.matchedContact?.name ?: result.recipientQuery)
                        }
                        contactsService.isPhoneNumber(result.recipientQuery) -> {
                            // A bare number is also used as its own display name.
                            sendSms(result.recipientQuery, result.message, result.recipientQuery)
                        }
                        result.recipientQuery.isNotBlank() -> {
                            // Only the single best match is requested, and it is sent to without
                            // asking for confirmation.
                            val contact = contactsService.searchContacts(result.recipientQuery, _uiState.value.allContacts, 1).firstOrNull()
                            if (contact != null) {
                                sendSms(contact.phoneNumber, result.message, contact.name)
                            } else if (!contactsService.hasPermission()) {
                                addTerminalMessage(MessageType.SYSTEM, "Contacts permission required to find contact. Requesting...")
                                requestContactsPermission()
                            } else {
                                addTerminalMessage(MessageType.ERROR, "Contact \"${result.recipientQuery}\" not found.")
                            }
                        }
                        else -> {
                            addTerminalMessage(MessageType.SYSTEM, "Usage: sms <contact/number> <message> (e.g. sms Jackson be home for dinner)")
                        }
                    }
                }
            }
            is ParsedPrompt.ShowContacts -> {
                if (!contactsService.hasPermission()) {
                    addTerminalMessage(MessageType.SYSTEM, "Contacts permission not granted. Requesting...")
                    requestContactsPermission()
                } else {
                    val contacts = _uiState.value.allContacts
                    if (contacts.isEmpty()) {
                        addTerminalMessage(MessageType.SYSTEM, "No contacts found on device.")
                    } else {
                        addTerminalMessage(MessageType.SYSTEM, ":: Contacts (${contacts.size}):")
                        // The heading shows the full contact count, but only the first 8 entries
                        // are printed.
                        contacts.take(8).forEach { c ->
                            addTerminalMessage(MessageType.SYSTEM, "  \u2877 ${c.name} - ${c.phoneNumber} (${c.phoneType})")
                        }
                    }
                }
            }
            is ParsedPrompt.CallContact -> {
                callContact(parsed.target)
            }
            is ParsedPrompt.DialNumber -> {
                dialNumberCommand(parsed.phoneNumber)
            }
            is ParsedPrompt.DialContactOrNumber -> {
                dialContactOrNumber(parsed.target)
            }
            is ParsedPrompt.KeyTestCommand -> {
                // This flag is global on MainActivity, so it survives this view model. The flag is
                // flipped first, and the message reports the new value.
                MainActivity.isKeyTestMode = !MainActivity.isKeyTestMode
                if (MainActivity.isKeyTestMode) {
                    addTerminalMessage(MessageType.SYSTEM, "[Key Test Mode ON] Press physical keys to inspect keycode & scancode. Press ESC to exit.")
                } else {
                    addTerminalMessage(MessageType.SYSTEM, "[Key Test Mode OFF]")
                }
            }
            is ParsedPrompt.OpenHomeSettings -> {
                addTerminalMessage(MessageType.SYSTEM, "Opening Default Home App settings...")
                // If no activity instance exists, the call is skipped, but the "Opening..."
                // message has already been added.
                MainActivity.instance?.openHomeSettings()
            }
            is ParsedPrompt.OpenKeyboardSettings -> {
                addTerminalMessage(MessageType.SYSTEM, "Opening Physical Keyboard settings...")
                MainActivity.instance?.openKeyboardSettings()
            }
            is ParsedPrompt.OpenAiConversation -> {
                openAiConversation()
            }
            is ParsedPrompt.CloseAiConversation -> {
                closeAiConversation()
            }
            is ParsedPrompt.MinimizeAiConversation -> {
                minimizeAiConversation()
            }
            is ParsedPrompt.ClearAiConversation -> {
                clearAiConversation()
            }
            is ParsedPrompt.RocketChatSend -> {
                // The message is echoed to the terminal before the send starts, so it appears even
                // if the send later fails.
                addTerminalMessage(MessageType.USER, "#${parsed.channel} -> ${parsed.message}")
                sendRocketChatMessage(parsed.message, parsed.channel)
            }
            is ParsedPrompt.RocketChatHistory -> {
                addTerminalMessage(MessageType.COMMAND, ":rc-last #${parsed.channel}")
                fetchRocketChatLastMessage(parsed.channel)
            }
            is ParsedPrompt.AiQuery -> {
                executeAiQuery(parsed.query)
            }
            is ParsedPrompt.WhatsUpCommand -> {
                executeWhatsUpSummary(parsed.query)
            }
            is ParsedPrompt.DirectAppLaunch -> {
                addTerminalMessage(MessageType.COMMAND, "> ${parsed.appTarget}")
                val target = parsed.appTarget
                // Only the first fuzzy result is launched.
                val searchResults = FuzzySearchEngine.search(target, _uiState.value.allApps)
                if (searchResults.isNotEmpty()) {
                    launchApp(searchResults.first())
                } else {
                    addTerminalMessage(MessageType.ERROR, "App not found: $target")
                }
            }
            is ParsedPrompt.ThemeCommand -> {
                val themeId = parsed.themeId.trim()
                // The order of these checks matters. "themes" opens the Hub tab (1), not the plain
                // selector. Empty input or "list" opens tab 0. Any word not caught here is looked
                // up as a theme name.
                if (themeId.equals("random", ignoreCase = true) || themeId.equals("roll", ignoreCase = true) || themeId.equals("paletty", ignoreCase = true)) {
                    fetchRandomPalettyTheme(true)
                    addTerminalMessage(MessageType.SYSTEM, "⠾ Rolling random theme from paletty.dev...")
                } else if (themeId.equals("100themes", ignoreCase = true) || themeId.equals("100", ignoreCase = true) || themeId.equals("hub", ignoreCase = true) || themeId.equals("108", ignoreCase = true) || themeId.equals("40", ignoreCase = true) || themeId.equals("40themes", ignoreCase = true) || themeId.equals("themes", ignoreCase = true)) {
                    openThemePicker(tab = 1)
                    addTerminalMessage(MessageType.SYSTEM, "Opened Hub Themes library (40 curated themes)")
                } else if (themeId.equals("wall", ignoreCase = true) || themeId.equals("wallpaper", ignoreCase = true) || themeId.equals("wallpapers", ignoreCase = true)) {
                    openThemePicker(tab = 2)
                    addTerminalMessage(MessageType.SYSTEM, "Opened Wallpaper Selector")
                } else if (themeId.isEmpty() || themeId.equals("list", ignoreCase = true) || themeId.equals("picker", ignoreCase = true)) {
                    openThemePicker(tab = 0)
                    addTerminalMessage(MessageType.SYSTEM, "Opened Theme Selector")
                } else if (themeId.equals("light", ignoreCase = true) || themeId.equals("day", ignoreCase = true)) {
                    selectTheme(VelvadorThemes.gruvboxLight, applyWallpaper = false)
                    // applyWallpaper is false so the theme's own wallpaper does not replace the
                    // solid cream colour set next. The dark branch follows the same pattern with
                    // black.
                    applySolidWallpaper(0xFFFBF1C7.toInt(), "Solid Cream")
                    addTerminalMessage(MessageType.SUCCESS, "Theme switched to Gruvbox Light (Default Light)")
                } else if (themeId.equals("dark", ignoreCase = true) || themeId.equals("night", ignoreCase = true)) {
                    selectTheme(VelvadorThemes.vantablack, applyWallpaper = false)
                    applySolidWallpaper(0xFF000000.toInt(), "Solid Black")
                    addTerminalMessage(MessageType.SUCCESS, "Theme switched to Vantablack (Default Dark)")
                } else if (themeId.equals("default", ignoreCase = true)) {
                    // "default" picks both the theme and the solid wallpaper from the system
                    // dark-mode setting: black when dark, cream otherwise.
                    val defaultTheme = themeConfigManager.getDefaultThemeForSystem()
                    selectTheme(defaultTheme, applyWallpaper = false)
                    val dark = themeConfigManager.isSystemDark()
                    val color = if (dark) 0xFF000000.toInt() else 0xFFFBF1C7.toInt()
                    val name = if (dark) "Solid Black" else "Solid Cream"
                    applySolidWallpaper(color, name)
                    addTerminalMessage(MessageType.SUCCESS, "Theme reset to default: ${defaultTheme.name} ($name)")
                } else {
                    addTerminalMessage(MessageType.COMMAND, ":theme $themeId")
                    val context = getApplication<Application>()
                    // Built-in themes are searched first, by exact id or by a name substring
                    // ignoring case. The first match in list order wins, so a short term like
                    // "box" may pick an unexpected theme. The repository is consulted only when no
                    // built-in theme matches.
                    val theme = VelvadorThemes.allThemes.find { it.id.equals(themeId, ignoreCase = true) || it.name.contains(themeId, ignoreCase = true) }
                        ?: Velvador100ThemesRepository.getInstance(context).findTheme(themeId)

                    if (theme != null) {
                        selectTheme(theme, applyWallpaper = true)
                        val suffix = if (theme.isExtended) {
                            // The index is zero-padded to two digits. For example, index 7 shows
                            // as "#07" and index 23 as "#23".
                            val idxStr = String.format("%02d", theme.index)
                            " [#$idxStr ${theme.motif}]"
                        } else ""
                        addTerminalMessage(MessageType.SUCCESS, "Theme switched to ${theme.name}$suffix")
                    } else {
                        addTerminalMessage(MessageType.ERROR, "Theme not found: '$themeId'. Opening theme selector...")
                        // An unknown theme name opens the Hub tab, not the basic selector.
                        openThemePicker(tab = 1)
                    }
                }
            }
            is ParsedPrompt.WallpaperScaleCommand -> {
                val arg = parsed.mode.trim()
                val argLower = arg.lowercase()
                // The trailing space in each prefix means "api" or "token" with no value falls
                // through to the usage message. Only the prefix test is lowercased; the value
                // comes from the original text, so the case of URLs and tokens is kept.
                if (argLower.startsWith("api ") || argLower.startsWith("url ") || argLower.startsWith("endpoint ")) {
                    val newApi = arg.substringAfter(' ').trim()
                    updateWallpaperApiSettings(newApi, _uiState.value.userSettings.wallpaperApiToken)
                    addTerminalMessage(MessageType.SUCCESS, "⠶ Wallpaper API endpoint set to: $newApi")
                } else if (argLower.startsWith("token ")) {
                    val newToken = arg.substringAfter(' ').trim()
                    updateWallpaperApiSettings(_uiState.value.userSettings.wallpaperApiEndpoint, newToken)
                    addTerminalMessage(MessageType.SUCCESS, "⠶ Wallpaper API token updated")
                } else {
                    // Here "dark" and "light" change only the wallpaper, unlike ":theme dark" and
                    // ":theme light". Likewise "random" fetches a theme-matched wallpaper and does
                    // not roll a new palette.
                    when (argLower) {
                        "fit" -> {
                            setWallpaperScaleMode(WallpaperScaleMode.FIT)
                        }
                        "fill", "crop", "center", "auto" -> {
                            setWallpaperScaleMode(WallpaperScaleMode.FILL)
                        }
                        "match", "auto-match", "theme", "random" -> {
                            fetchAndApplyThemeWallpaper()
                        }
                        "anime" -> {
                            fetchAndApplyThemeWallpaper(style = "anime")
                        }
                        "general" -> {
                            fetchAndApplyThemeWallpaper(style = "general")
                        }
                        "people" -> {
                            fetchAndApplyThemeWallpaper(style = "people")
                        }
                        "base", "base-dark", "dark", "black" -> {
                            applySolidWallpaper(0xFF000000.toInt(), "Solid Black")
                        }
                        "base-light", "light", "cream" -> {
                            applySolidWallpaper(0xFFFBF1C7.toInt(), "Solid Cream")
                        }
                        "picker", "select", "ui", "choose" -> {
                            openThemePicker(tab = 2)
                            addTerminalMessage(MessageType.SYSTEM, "Opened Wallpaper Selector")
                        }
                        "toggle", "" -> toggleWallpaperScaleMode()
                        else -> {
                            addTerminalMessage(MessageType.SYSTEM, "Usage: :wall api <url> | :wall token <token> | :wall base | :wall match | :wall fill | :wall fit | :wall picker")
                        }
                    }
                }
            }
            is ParsedPrompt.ClockCommand -> {
                // A bare ":clock" cycles to the next style. Unknown words print usage and leave
                // the style unchanged.
                val style = parsed.style.trim().lowercase()
                when (style) {
                    "box", "boxed", "card", "deck" -> setClockStyle(ClockStyle.BOXED)
                    "braille", "dots", "dot", "matrix" -> setClockStyle(ClockStyle.BRAILLE)
                    "toggle", "cycle", "next", "" -> cycleClockStyle()
                    else -> addTerminalMessage(MessageType.SYSTEM, "Usage: :clock boxed | :clock braille | :clock (toggle)")
                }
            }
            is ParsedPrompt.WidgetCommand -> {
                val target = parsed.target.trim().lowercase()
                // A bare ":widget" cycles the sub-widget. "settings" jumps straight to step 5 of
                // the setup wizard.
                when (target) {
                    "news", "rss", "headlines", "ticker" -> setClockSubWidget(ClockSubWidget.NEWS)
                    "surf", "surfline", "waves" -> setClockSubWidget(ClockSubWidget.SURF)
                    "alarm", "alarms", "clock" -> setClockSubWidget(ClockSubWidget.ALARM)
                    "cal", "calendar", "events", "event" -> setClockSubWidget(ClockSubWidget.CALENDAR)
                    "off", "none", "hide", "disable", "0" -> setClockSubWidget(ClockSubWidget.NONE)
                    "toggle", "cycle", "next", "" -> cycleClockSubWidget()
                    "settings", "setup", "config" -> openFirstRunSetup(step = 5)
                    else -> addTerminalMessage(MessageType.SYSTEM, "Usage: :widget surf | :widget news | :widget alarm | :widget cal | :widget off | :widget (cycle)")
                }
            }
            is ParsedPrompt.WeatherCommand -> {
                val arg = parsed.city.trim()
                if (arg.equals("auto", ignoreCase = true) || arg.equals("reset", ignoreCase = true)) {
                    setWeatherCity("")
                } else if (arg.equals("unit", ignoreCase = true) || arg.equals("c", ignoreCase = true) || arg.equals("f", ignoreCase = true)) {
                    toggleTemperatureUnit()
                } else if (arg.equals("forecast", ignoreCase = true) || arg.equals("daily", ignoreCase = true) || arg.equals("week", ignoreCase = true)) {
                    showWeatherForecast()
                } else if (arg.isNotBlank()) {
                    setWeatherCity(arg)
                } else {
                    // With no argument the weather refreshes on demand. The same words in any
                    // other case are handled by the branches above.
                    refreshWeather(isManual = true)
                }
            }
            is ParsedPrompt.SurfCommand -> {
                val arg = parsed.spot.trim()
                if (arg.equals("auto", ignoreCase = true) || arg.equals("reset", ignoreCase = true)) {
                    setSurfSpot("")
                } else if (arg.equals("toggle", ignoreCase = true)) {
                    toggleSurfReport()
                } else if (arg.isNotBlank()) {
                    setSurfSpot(arg)
                } else {
                    refreshSurfReport(isManual = true)
                }
            }
            is ParsedPrompt.WorkspaceCommand -> {
                handleWorkspaceCommand(parsed.subCommand, parsed.arg)
            }
            is ParsedPrompt.StatusBarCommand -> {
                val action = parsed.action.trim().lowercase()
                when (action) {
                    "hide", "off", "false", "0" -> setHideSystemStatusBar(true)
                    "show", "on", "true", "1" -> setHideSystemStatusBar(false)
                    "toggle", "" -> toggleHideSystemStatusBar()
                    else -> addTerminalMessage(MessageType.SYSTEM, "Usage: :statusbar hide | :statusbar show | :statusbar (toggle)")
                }
            }
            is ParsedPrompt.NotchCommand -> {
                val action = parsed.action.trim().lowercase()
                // Splitting an empty string yields [""], so parts[0] always exists and a bare
                // ":notch" reaches the toggle branch.
                val parts = action.split(Regex("\\s+"))
                when {
                    parts[0] in listOf("off", "0", "false", "hide", "disable") -> {
                        setCameraNotchBridge(false)
                    }
                    parts[0] in listOf("on", "1", "true", "show", "enable") -> {
                        setCameraNotchBridge(true)
                    }
                    parts[0] in listOf("toggle", "") -> {
                        toggleCameraNotchBridge()
                    }
                    parts[0] in listOf("test", "pulse", "spin") -> {
                        triggerNotchAnimation()
                    }
                    parts[0] in listOf("reset", "default") -> {
                        // Reset zeroes all three offsets in one settings update.
                        updateUserSettings(_uiState.value.userSettings.copy(cameraNotchOffsetX = 0, cameraNotchOffsetY = 0, cameraNotchRadiusOffset = 0))
                        addTerminalMessage(MessageType.SYSTEM, "⠶ Camera notch offsets reset to 0dp")
                    }
                    // An axis word without a number falls through to usage. toIntOrNull accepts
                    // "-4" but rejects "1.5" and "4dp".
                    parts[0] == "y" && parts.size > 1 -> {
                        val yVal = parts[1].toIntOrNull()
                        if (yVal != null) {
                            updateUserSettings(_uiState.value.userSettings.copy(cameraNotchOffsetY = yVal))
                            addTerminalMessage(MessageType.SYSTEM, "⠶ Camera notch Y offset set to ${yVal}dp")
                        } else {
                            addTerminalMessage(MessageType.ERROR, "Invalid Y offset number")
                        }
                    }
                    parts[0] == "x" && parts.size > 1 -> {
                        val xVal = parts[1].toIntOrNull()
                        if (xVal != null) {
                            updateUserSettings(_uiState.value.userSettings.copy(cameraNotchOffsetX = xVal))
                            addTerminalMessage(MessageType.SYSTEM, "⠶ Camera notch X offset set to ${xVal}dp")
                        } else {
                            addTerminalMessage(MessageType.ERROR, "Invalid X offset number")
                        }
                    }
                    parts[0] in listOf("rad", "radius") && parts.size > 1 -> {
                        val radVal = parts[1].toIntOrNull()
                        if (radVal != null) {
                            updateUserSettings(_uiState.value.userSettings.copy(cameraNotchRadiusOffset = radVal))
                            addTerminalMessage(MessageType.SYSTEM, "⠶ Camera notch radius offset set to ${radVal}dp")
                        } else {
                            addTerminalMessage(MessageType.ERROR, "Invalid radius offset number")
                        }
                    }
                    else -> {
                        addTerminalMessage(MessageType.SYSTEM, "Usage: :notch on | off | test | y <dp> | x <dp> | rad <dp> | reset")
                    }
                }
            }
            is ParsedPrompt.ShellCommand -> {
                addTerminalMessage(MessageType.COMMAND, "! ${parsed.command}")
                // Try to find Termux or another terminal app
                val terminalApp = _uiState.value.allApps.find {
                    // The first app in list order wins. Package names are matched case-sensitively
                    // and labels case-insensitively. The command text is only echoed; the terminal
                    // app is launched without it.
                    it.packageName.contains("termux") || it.packageName.contains("terminal") ||
                    it.label.contains("termux", ignoreCase = true) || it.label.contains("terminal", ignoreCase = true)
                }
                if (terminalApp != null) {
                    launchApp(terminalApp)
                } else {
                    addTerminalMessage(MessageType.SYSTEM, "Terminal command: ${parsed.command} (Install Termux for shell access)")
                }
            }
            is ParsedPrompt.ShowAiStats -> {
                showAiStats()
            }
            is ParsedPrompt.FuzzyAppSearch -> {
                // Plain text goes to the AI only while the conversation is open and not minimized.
                // Otherwise a detected number is dialled, then the top fuzzy app match is
                // launched, then the top contact snapshotted earlier is called.
                if (_uiState.value.isAiConversationOpen && !_uiState.value.isAiConversationMinimized) {
                    executeAiQuery(parsed.query)
                } else if (directDial != null) {
                    dialNumber(directDial)
                } else {
                    val matching = FuzzySearchEngine.search(parsed.query, _uiState.value.allApps)
                    if (matching.isNotEmpty()) {
                        launchApp(matching.first())
                    } else if (topContact != null) {
                        dialContact(topContact)
                    } else {
                        addTerminalMessage(MessageType.ERROR, "No app or contact matching: ${parsed.query}")
                    }
                }
            }
            is ParsedPrompt.SettingCommand -> {
                // "setup" and "about" are matched case-insensitively. "about" opens step 6 of the
                // wizard.
                if (parsed.key.equals("setup", ignoreCase = true)) {
                    openFirstRunSetup()
                    addTerminalMessage(MessageType.SYSTEM, "Opening First Run Setup wizard...")
                } else if (parsed.key.equals("about", ignoreCase = true)) {
                    openFirstRunSetup(step = 6)
                    addTerminalMessage(MessageType.SYSTEM, "Opening About & Bug Report...")
                } else {
                    addTerminalMessage(MessageType.COMMAND, ":set ${parsed.key} ${parsed.value}")
                    addTerminalMessage(MessageType.SYSTEM, "Config key updated: ${parsed.key} = ${parsed.value}")
                }
            }
            is ParsedPrompt.CarouselCommand -> {
                val action = parsed.action.trim().lowercase()
                // As with :notch, an empty action gives parts[0] == "", which no branch lists, so
                // it prints usage.
                val parts = action.split(Regex("\\s+"))
                when {
                    parts[0] in listOf("3d", "rolodex", "drum") -> {
                        updateUserSettings(_uiState.value.userSettings.copy(carouselStyle = CarouselStyle.ROLODEX_3D))
                        addTerminalMessage(MessageType.SYSTEM, "⠶ Active app carousel set to 3D Rolodex Drum")
                    }
                    parts[0] in listOf("horizontal", "classic", "row", "flat") -> {
                        updateUserSettings(_uiState.value.userSettings.copy(carouselStyle = CarouselStyle.HORIZONTAL))
                        addTerminalMessage(MessageType.SYSTEM, "⠶ Active app carousel set to Horizontal Carousel")
                    }
                    parts[0] in listOf("auto", "default") -> {
                        updateUserSettings(_uiState.value.userSettings.copy(carouselStyle = CarouselStyle.AUTO))
                        addTerminalMessage(MessageType.SYSTEM, "⠶ Active app carousel set to Auto (Rolodex on large screens, Horizontal on keyboard devices)")
                    }
                    // "mode" alone, or with an unknown word, prints usage and leaves the scroll
                    // mode unchanged.
                    parts[0] == "mode" && parts.size > 1 -> {
                        when (parts[1]) {
                            "free", "free2d", "2d" -> {
                                updateUserSettings(_uiState.value.userSettings.copy(rolodexScrollMode = RolodexScrollMode.FREE_2D))
                                addTerminalMessage(MessageType.SYSTEM, "⠶ Rolodex scroll mode set to Free 2D")
                            }
                            "axis", "axislock", "lock" -> {
                                updateUserSettings(_uiState.value.userSettings.copy(rolodexScrollMode = RolodexScrollMode.AXIS_LOCK))
                                addTerminalMessage(MessageType.SYSTEM, "⠶ Rolodex scroll mode set to Axis Lock")
                            }
                            "reels", "slot", "slots" -> {
                                updateUserSettings(_uiState.value.userSettings.copy(rolodexScrollMode = RolodexScrollMode.SLOT_REELS))
                                addTerminalMessage(MessageType.SYSTEM, "⠶ Rolodex scroll mode set to Slot Reels")
                            }
                            else -> {
                                addTerminalMessage(MessageType.SYSTEM, "Usage: :carousel mode free | axis | reels")
                            }
                        }
                    }
                    parts[0] in listOf("cols", "columns", "col") && parts.size > 1 -> {
                        val colsVal = parts[1].toIntOrNull()
                        if (colsVal != null) {
                            // Out-of-range counts are clamped rather than rejected. For example, 7
                            // becomes 5 and 1 becomes 3. Only non-numeric input reaches the error
                            // below.
                            val cols = colsVal.coerceIn(3, 5)
                            updateUserSettings(_uiState.value.userSettings.copy(rolodexColumns = cols))
                            addTerminalMessage(MessageType.SYSTEM, "⠶ Rolodex columns set to $cols")
                        } else {
                            addTerminalMessage(MessageType.ERROR, "Invalid column count (must be 3, 4, or 5)")
                        }
                    }
                    else -> {
                        addTerminalMessage(MessageType.SYSTEM, "Usage: :carousel rolodex | horizontal | auto | mode <free|axis|reels> | cols <3-5>")
                    }
                }
            }
        }
    }
}
