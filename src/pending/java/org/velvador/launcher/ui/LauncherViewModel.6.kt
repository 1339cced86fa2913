package org.velvador.launcher.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.SettingsRepository
import org.velvador.launcher.model.SmsDraft
import org.velvador.launcher.service.ContactsService
import org.velvador.launcher.service.FuzzySearchEngine

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    internal val _uiState = MutableStateFlow(LauncherUiState())
    val uiState: StateFlow<LauncherUiState> = _uiState.asStateFlow()

    private val contactsService = ContactsService(application)
    private val settingsRepository = SettingsRepository(application)

    // Workspaces 2 and 3 pick apps by keyword, 4 and 5 show nothing, all others show the pinned apps.
    fun resolveWorkspaceApps(
        workspace: Int,
        allApps: List<AppInfo>,
        pinnedApps: List<AppInfo>,
        excludedPackages: Set<String>? = null
    ): List<AppInfo> {
        // A non-null excludedPackages replaces the stored exclusions. Null reads settings on each
        // call, and a workspace with no entry excludes nothing.
        val manualExclusions = excludedPackages ?: settingsRepository.loadSettings().workspaceExcludedPackages[workspace] ?: emptySet()
        val availableApps = allApps.filter { it.packageName !in manualExclusions }
        // Exclusions apply to pinned apps too, so the default case honours them.
        val availablePinned = pinnedApps.filter { it.packageName !in manualExclusions }
        
        return when (workspace) {
            2 -> {
                availableApps.filter { app ->
                    val label = app.label.lowercase()
                    val pkg = app.packageName.lowercase()
                    label.contains("term") ||
                    label.contains("code") ||
                    label.contains("git") ||
                    label.contains("setting") ||
                    label.contains("file") ||
                    label.contains("calc") ||
                    pkg.contains("setting") ||
                    pkg.contains("document") ||
                    pkg.contains("vending") ||
                    app.workspace == 2
                }
            }
            3 -> {
                availableApps.filter { app ->
                    val label = app.label.lowercase()
                    label.contains("phone") ||
                    label.contains("call") ||
                    label.contains("contact") ||
                    label.contains("dial") ||
                    label.contains("message") ||
                    label.contains("chat") ||
                    label.contains("signal") ||
                    label.contains("telegram") ||
                    label.contains("whatsapp") ||
                    label.contains("mail") ||
                    label.contains("rocket") ||
                    label.contains("slack") ||
                    label.contains("discord") ||
                    app.workspace == 3 ||
                    app.workspace == 4
                }
            }
            4 -> {
                emptyList()
            }
            5 -> {
                emptyList()
            }
            else -> availablePinned
        }
    }

    fun onPromptChange(newText: String) {
        // promptText stores the translated text, so the field shows the translated characters
        // rather than what was typed.
        val input = DialInputHelper.translateDialCharacters(newText)
        
        // Runs before any early return, so every branch below leaves promptText current.
        _uiState.update { it.copy(promptText = input) }

        // SMS parsing takes the untrimmed input and runs before the AI-conversation check and the
        // call/dial checks, so an SMS query wins over all of them.
        val smsResult = contactsService.parseSmsQuery(input, _uiState.value.allContacts)
        
        if (smsResult.isSmsQuery) {
            // A draft needs a resolved number or a non-blank recipient; an unresolved recipient
            // gets an empty recipientNumber.
            val draft = if (smsResult.resolvedNumber != null || smsResult.recipientQuery.isNotBlank()) {
                SmsDraft(
                    recipientName = smsResult.matchedContact?.name ?: smsResult.recipientQuery,
                    recipientNumber = smsResult.resolvedNumber ?: "",
                    message = smsResult.message,
                    contactInfo = smsResult.matchedContact
                )
            } else null

            _uiState.update { 
                it.copy(
                    contacts = emptyList(),
                    contactSearchResults = smsResult.candidateContacts,
                    dialQuery = null,
                    directSmsDraft = draft,
                    isSmsMode = true,
                    selectedResultIndex = 0
                ) 
            }
            return
        } else if (_uiState.value.isSmsMode || _uiState.value.directSmsDraft != null) {
            _uiState.update { it.copy(directSmsDraft = null, isSmsMode = false, selectedResultIndex = 0) }
        }

        val normalizedInput = input.trim()
        
        // While the AI conversation is open, only command prefixes fall through to normal handling.
        if (_uiState.value.isAiConversationOpen && !_uiState.value.isAiConversationMinimized) {
            val isCommandOverlay = normalizedInput.startsWith(">") || 
                                  normalizedInput.startsWith("call ", ignoreCase = true) || 
                                  normalizedInput.startsWith("dial ", ignoreCase = true) || 
                                  normalizedInput.startsWith("sms ", ignoreCase = true) || 
                                  normalizedInput.startsWith(":") || 
                                  normalizedInput.startsWith("#") ||
                                  normalizedInput.startsWith("!")
            // Any other text clears the result lists and leaves app results untouched.
            if (!isCommandOverlay) {
                _uiState.update { 
                    it.copy(
                        contacts = emptyList(),
                        contactSearchResults = emptyList(),
                        dialQuery = null,
                        selectedResultIndex = 0
                    ) 
                }
                return
            }
        }

        // Bare "call" or ":call" also counts, so an empty call command lists contacts. Call is
        // checked before dial.
        val isCallCommand = normalizedInput.startsWith("call ", ignoreCase = true) || normalizedInput.startsWith(":call ", ignoreCase = true) || normalizedInput.equals("call", ignoreCase = true) || normalizedInput.equals(":call", ignoreCase = true)
        val isDialCommand = normalizedInput.startsWith("dial ", ignoreCase = true) || normalizedInput.startsWith(":dial ", ignoreCase = true) || normalizedInput.equals("dial", ignoreCase = true) || normalizedInput.equals(":dial", ignoreCase = true)

        if (isCallCommand) {
            // Longer prefixes are removed first so ":call " is not left with a stray colon.
            val prefixStripped = normalizedInput
                .removePrefix(":call ").removePrefix(":CALL ")
                .removePrefix("call ").removePrefix("CALL ")
                .removePrefix(":call").removePrefix(":CALL")
                .removePrefix("call").removePrefix("CALL")
                .trim()

            // A blank query lists the first six contacts unfiltered.
            val contactResults = if (prefixStripped.isBlank()) {
                _uiState.value.allContacts.take(6)
            } else {
                contactsService.searchContacts(prefixStripped, _uiState.value.allContacts, 6)
            }

            _uiState.update { 
                it.copy(
                    searchApps = emptyList(),
                    contacts = emptyList(),
                    contactSearchResults = contactResults,
                    dialQuery = null,
                    selectedResultIndex = 0
                ) 
            }
            return
        }

        if (isDialCommand) {
            val dialQueryText = normalizedInput
                .removePrefix(":dial ").removePrefix(":DIAL ")
                .removePrefix("dial ").removePrefix("DIAL ")
                .removePrefix(":dial").removePrefix(":DIAL")
                .removePrefix("dial").removePrefix("DIAL")
                .trim()
                .ifBlank { null }

            _uiState.update { 
                it.copy(
                    searchApps = emptyList(),
                    contacts = emptyList(),
                    contactSearchResults = emptyList(),
                    dialQuery = dialQueryText,
                    selectedResultIndex = 0
                ) 
            }
            return
        }

        // Input starting with "?", "!", ":" or "#" gets no app or contact search. ">" is stripped
        // below and searched like plain text.
        if (normalizedInput.isNotEmpty() && !normalizedInput.startsWith("?") && !normalizedInput.startsWith("!") && !normalizedInput.startsWith(":") && !normalizedInput.startsWith("#")) {
            val cleanInput = if (normalizedInput.startsWith(">")) {
                normalizedInput.removePrefix(">").trim()
            } else {
                normalizedInput
            }

            // A phone-number-like query offers dialing alongside the app and contact matches.
            val dialQueryText = if (contactsService.isPhoneNumber(cleanInput)) cleanInput else null
            
            val query = cleanInput
            
            val searchResults = FuzzySearchEngine.search(query, _uiState.value.allApps, 6)
            
            // Fewer contacts are shown when apps matched, e.g. six apps plus three contacts, or
            // five contacts alone.
            val maxContactsToSearch = if (searchResults.isNotEmpty()) 3 else 5
            // A lone ">" leaves an empty query, which skips the contact search.
            val contactResults = if (query.isNotBlank()) {
                contactsService.searchContacts(query, _uiState.value.allContacts, maxContactsToSearch)
            } else emptyList()

            _uiState.update { 
                it.copy(
                    searchApps = searchResults, 
                    contacts = searchResults, 
                    contactSearchResults = contactResults, 
                    dialQuery = dialQueryText,
                    selectedResultIndex = 0
                ) 
            }
        } else {
            _uiState.update { 
                it.copy(
                    contacts = emptyList(), 
                    contactSearchResults = emptyList(), 
                    dialQuery = null,
                    selectedResultIndex = 0
                ) 
            }
        }
    }

}
