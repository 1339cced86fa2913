package org.velvador.launcher.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.velvador.launcher.model.ContactInfo
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.service.ContactsService

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private val contactsService = ContactsService(application)
    private val _uiState = MutableStateFlow(LauncherUiState())

    /**
     * Dial the given phone number directly.
     * Prints the usage line when the number is blank.
     */
    fun dialNumberCommand(phoneNumber: String) {
        val trimmed = phoneNumber.trim()
        // This is checked after trimming, so whitespace-only input also gets the usage line.
        if (trimmed.isBlank()) {
            addTerminalMessage(MessageType.SYSTEM, "Usage: dial <phone number>")
            return
        }
        dialNumber(trimmed)
    }

    /**
     * If target looks like a phone number, dial it. Otherwise, try to find
     * a contact whose name matches and dial the first result.
     */
    fun dialContactOrNumber(target: String) {
        val trimmed = target.trim()
        // The trimmed text is tested, so surrounding spaces do not affect the choice between
        // number and name.
        if (contactsService.isPhoneNumber(trimmed)) {
            dialNumber(trimmed)
        } else {
            // Only the first hit is used, so the search limit is 1. An empty result falls through
            // to the permission check or the error.
            val match = contactsService.searchContacts(trimmed, _uiState.value.allContacts, 1).firstOrNull()
            if (match != null) {
                dialContact(match)
            } else {
                // Without contacts permission, a miss is not reported as "not found"; the user is
                // asked for permission instead.
                if (!contactsService.hasPermission()) {
                    addTerminalMessage(
                        MessageType.SYSTEM,
                        "Contacts permission required to search by name. Requesting..."
                    )
                    requestContactsPermission()
                } else {
                    addTerminalMessage(MessageType.ERROR, "Contact \"$trimmed\" not found.")
                }
            }
        }
    }
}
