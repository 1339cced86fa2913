/*
 * Connects the inline autocomplete list to launcher state: it reads the selection, the direct SMS
 * draft, SMS mode and contacts permission, and maps each row action (launch, dial, message, grant
 * access) onto a view model call.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.velvador.launcher.model.SearchItem

@Composable
internal fun AnimatedVisibilityScope.InlineAutocompleteContent(
	searchItems: List<SearchItem>,
	uiState: State<LauncherUiState>,
	viewModel: LauncherViewModel
) {
	val selectedSearchIndex = uiState.value.selectedSearchIndex
	val directSmsDraft = uiState.value.directSmsDraft
	val smsMode = uiState.value.isSmsMode
	val hasContactsPermission = uiState.value.hasContactsPermission
	// Picking a contact for SMS hands only its name to populateSmsPrompt, while sending or opening
	// SMS passes the phone number and message separately.
	InlineAutocompleteBox(
		searchItems = searchItems,
		selectedSearchIndex = selectedSearchIndex,
		directSmsDraft = directSmsDraft,
		isSmsMode = smsMode,
		hasContactsPermission = hasContactsPermission,
		onRequestContacts = { viewModel.requestContactsPermission() },
		onLaunchApp = { viewModel.launchApp(it) },
		onDialContact = { viewModel.dialContact(it) },
		onPopulateSms = { viewModel.populateSmsPrompt(it.name) },
		onDialNumber = { viewModel.dialNumber(it) },
		onSendSms = { viewModel.sendSms(it.phoneNumber, it.message, it.recipientName) },
		onOpenSms = { viewModel.openSmsApp(it.phoneNumber, it.message) }
	)
}
