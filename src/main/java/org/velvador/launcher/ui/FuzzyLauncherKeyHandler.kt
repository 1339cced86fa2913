/*
 * Handles key-down events for a filtered app list, moving a shared selected index between the
 * search field (-1) and the list rows and scrolling the list to follow it. Enter keys first move
 * focus from the field to row 0, and only a later press selects the app; Space selects only from a
 * row. Up and Down step the index, and Up from row 0 goes back to the field. The returned Boolean
 * reports whether the event was consumed; Escape always is, and key-up events never are.
 */
package org.velvador.launcher.ui

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_ESCAPE
import android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
import android.view.KeyEvent.KEYCODE_PAGE_DOWN
import android.view.KeyEvent.KEYCODE_PAGE_UP
import android.view.KeyEvent.KEYCODE_SPACE
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo

// Keyboard navigation for the launcher list; a selected index of -1 means focus is on the search field.
class FuzzyLauncherKeyHandler(
    private val filteredApps: List<AppInfo>,
    private val coroutineScope: CoroutineScope,
    private val onAppSelected: (AppInfo) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedIndexState: MutableIntState,
    private val listState: LazyListState
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val eventIsKeyDown = keyEvent.type == KeyEventType.KeyDown
        var handled = false
        // Key-up and other event types return false unconsumed, so one press acts once rather than
        // again on release.
        if (!eventIsKeyDown) return false
        val keyCode = keyEvent.nativeKeyEvent.keyCode
        when (keyCode) {
            KEYCODE_DPAD_CENTER, KEYCODE_ENTER, KEYCODE_NUMPAD_ENTER -> {
                // With an empty list this branch is skipped, and -1 is not in the empty indices
                // either, so Enter is left unhandled.
                if (selectedIndexState.intValue == -1 && filteredApps.isNotEmpty()) {
                    selectedIndexState.intValue = 0
                    // The first step out of the field jumps to row 0 without animation, unlike the
                    // Up and Down moves.
                    coroutineScope.launch { listState.scrollToItem(0) }
                    handled = true
                } else if (selectedIndexState.intValue in filteredApps.indices) {
                    onAppSelected(filteredApps[selectedIndexState.intValue])
                    handled = true
                }
            }
            KEYCODE_SPACE -> {
                if (selectedIndexState.intValue in filteredApps.indices) {
                    val selectedApp = filteredApps[selectedIndexState.intValue]
                    onAppSelected(selectedApp)
                    handled = true
                }
            }
            KEYCODE_DPAD_UP, KEYCODE_PAGE_UP -> {
                if (filteredApps.isNotEmpty()) {
                    if (selectedIndexState.intValue > 0) {
                        selectedIndexState.intValue = selectedIndexState.intValue - 1
                        coroutineScope.launch {
                            listState.animateScrollToItem(selectedIndexState.intValue)
                        }
                        handled = true
                    } else if (selectedIndexState.intValue == 0) {
                        selectedIndexState.intValue = -1
                        handled = true
                    }
                }
            }
            KEYCODE_DPAD_DOWN, KEYCODE_PAGE_DOWN -> {
                if (filteredApps.isNotEmpty()) {
                    if (selectedIndexState.intValue == -1) {
                        selectedIndexState.intValue = 0
                    } else {
                        // Clamped at the last row: with 5 apps at index 4, next is min(5, 4) = 4,
                        // and the key is still consumed.
                        val next = (selectedIndexState.intValue + 1).coerceAtMost(filteredApps.size - 1)
                        selectedIndexState.intValue = next
                    }
                    // The coroutine reads the index when it runs, which is after the update above.
                    coroutineScope.launch { listState.animateScrollToItem(selectedIndexState.intValue) }
                    handled = true
                }
            }
            KEYCODE_ESCAPE -> {
                onDismiss()
                handled = true
            }
        }
        return handled
    }
}
