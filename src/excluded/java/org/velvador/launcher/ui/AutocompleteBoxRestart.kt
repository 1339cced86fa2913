/*
 * Holds every argument of one autocomplete box call, including the three Int values changed,
 * changed1 and defaults, and acts as a function of a Composer and an Int. Because all properties
 * are val, each invocation forwards the same stored references, and only the composer and flags
 * come from the caller.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.ContactInfo
import org.velvador.launcher.model.SearchItem
import org.velvador.launcher.model.SmsDraft

// Re-runs the captured autocomplete box call when its scope is recomposed.
class AutocompleteBoxRestart(
    val items: List<SearchItem>,
    val selectedIndex: Int,
    val smsDraft: SmsDraft?,
    val hasContactsPermission: Boolean,
    val isSmsMode: Boolean,
    val onRequestContactsPermission: () -> Unit,
    val onSendSmsClick: (SmsDraft) -> Unit,
    val onOpenSmsAppClick: (SmsDraft) -> Unit,
    val onDialNumberClick: (String) -> Unit,
    val onContactClick: (ContactInfo) -> Unit,
    val onContactSmsClick: (ContactInfo) -> Unit,
    val onAppClick: (AppInfo) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        // Passes the properties to restartInlineAutocompleteBox in the order they are declared,
        // then appends the received composer and flags; nothing is checked or computed here.
        restartInlineAutocompleteBox(items, selectedIndex, smsDraft, hasContactsPermission, isSmsMode, onRequestContactsPermission, onSendSmsClick, onOpenSmsAppClick, onDialNumberClick, onContactClick, onContactSmsClick, onAppClick, modifier, changed, changed1, defaults, composer, flags)
    }
}
