/*
 * Turns key-down events into selection moves and launches over the filtered app list. The
 * selection lives in selectedIndex, which the caller also holds: -1 means the search field and 0
 * to size-1 mean list rows. Each move scrolls the list through a coroutine launched in
 * coroutineScope. Launching an app calls onAppClick and then onDismiss. The handler returns true
 * only when it acts on the event, so key-up events and keys it does not handle go on to other
 * handlers.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo

/**
 * Key event handler for app drawer keyboard navigation.
 */
internal class AppDrawerKeyHandler(
    private val filtered: List<AppInfo>,
    private val coroutineScope: CoroutineScope,
    private val onAppClick: (AppInfo) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedIndex: MutableIntState,
    private val listState: LazyListState
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Down and up events carry the same key code, so without this check one press would be
        // handled twice.
        if (keyEvent.type != KeyEventType.KeyDown) return false
            // This stays false for keys not listed below, and for listed keys whose conditions
            // fail, such as Up on an empty list.
            var handled = false
                        when (keyEvent.nativeKeyEvent.keyCode) {
                            // Up: DPAD_UP or PAGE_UP
                            android.view.KeyEvent.KEYCODE_DPAD_UP, android.view.KeyEvent.KEYCODE_PAGE_UP -> {
                                // If the selection is already -1, neither branch below matches, so
                                // Up from the search field is left unhandled.
                                if (filtered.isNotEmpty()) {
                                    when {
                                        selectedIndex.intValue > 0 -> {
                                            // For example, from row 3 the selection becomes 2 and
                                            // the list scrolls to item 2.
                                            selectedIndex.intValue--
                                            coroutineScope.launch {
                                                // animateScrollToItem suspends, so it must run
                                                // inside the launched coroutine, which reads
                                                // intValue only when it runs.
                                                listState.animateScrollToItem(selectedIndex.intValue)
                                            }
                                            handled = true
                                        }
                                        selectedIndex.intValue == 0 -> {
                                            // Move selection back into the search field.
                                            selectedIndex.intValue = -1
                                            handled = true
                                        }
                                    }
                                }
                            }
                            // Down: DPAD_DOWN or PAGE_DOWN
                            android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.KEYCODE_PAGE_DOWN -> {
                                if (filtered.isNotEmpty()) {
                                    if (selectedIndex.intValue == -1) {
                                        // Enter the list from the search field at the first row.
                                        selectedIndex.intValue = 0
                                    } else {
                                        // The clamp keeps the index in range: with 5 rows, Down at
                                        // row 4 stays at 4 but still counts as handled.
                                        selectedIndex.intValue = (selectedIndex.intValue + 1).coerceAtMost(filtered.size - 1)
                                    }
                                    coroutineScope.launch {
                                        listState.animateScrollToItem(selectedIndex.intValue)
                                    }
                                    handled = true
                                }
                            }
                            // Enter from search field (-1) drills into the first row.
                            android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                                // This only selects row 0 and does not launch it, so a second
                                // Enter is needed to open the app.
                                if (selectedIndex.intValue == -1 && filtered.isNotEmpty()) {
                                    selectedIndex.intValue = 0
                                    coroutineScope.launch {
                                        listState.animateScrollToItem(0)
                                    }
                                    handled = true
                                } else if (selectedIndex.intValue in filtered.indices) {
                                    // The order matches AppClickAction: the app is reported first,
                                    // then the drawer is dismissed.
                                    onAppClick(filtered[selectedIndex.intValue])
                                    onDismiss()
                                    handled = true
                                }
                            }
                            // Space launches the selected app
                            android.view.KeyEvent.KEYCODE_SPACE -> {
                                // Unlike Enter, Space does nothing while the search field is
                                // selected (-1), and the event is returned as unhandled.
                                if (selectedIndex.intValue in filtered.indices) {
                                    onAppClick(filtered[selectedIndex.intValue])
                                    onDismiss()
                                    handled = true
                                }
                            }
                            android.view.KeyEvent.KEYCODE_ESCAPE -> {
                                // Escape dismisses whatever the selection is and even when the
                                // list is empty.
                                onDismiss()
                                handled = true
                            }
                        }
        return handled
    }
}
