/*
 * Stores the arguments of one search input call, among them accentColor as a Long and the changed,
 * changed1 and defaults Ints, so the call can be made again later from just a Composer and an Int.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Re-runs the captured composable call when its scope is recomposed.
class SearchInputRestart(
    val query: String,
    val onQueryChange: (String) -> Unit,
    val onSubmit: () -> Unit,
    val onClear: () -> Unit,
    val onFocus: () -> Unit,
    val isFocused: Boolean,
    val isEnabled: Boolean,
    val onOpenSettings: () -> Unit,
    val onOpenDrawer: () -> Unit,
    val onDismiss: () -> Unit,
    val accentColor: Long,
    val onCommand: (String) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        // Forwards each stored value unchanged and in declaration order, followed by this call's
        // composer and flags, to restartSearchInput.
        restartSearchInput(query, onQueryChange, onSubmit, onClear, onFocus, isFocused, isEnabled, onOpenSettings, onOpenDrawer, onDismiss, accentColor, onCommand, modifier, changed, changed1, defaults, composer, flags)
    }
}
