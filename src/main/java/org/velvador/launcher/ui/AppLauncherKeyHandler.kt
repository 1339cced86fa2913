/*
 * Turns key-down events from the app drawer into selection moves, launches, key assignment and
 * dismissal. It serves as a (KeyEvent) -> Boolean handler and returns true when it consumes the
 * event. The current position is kept in the shared selectedIndex state, where -1 means no
 * selection. Moving down, or moving up while above 0, also starts an animated scroll of listState
 * in coroutineScope.
 */
package org.velvador.launcher.ui

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo

/**
 * Handles D-pad, Page Up/Down, Enter, Space, Tab, and Escape keyboard navigation for the app drawer.
 *
 * UP from index 0 sets the selection to -1.
 */
internal class AppLauncherKeyHandler(
    private val filteredApps: List<AppInfo>,
    private val onAppClick: (AppInfo) -> Unit,
    private val onDismiss: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val onAssignKeyClick: (AppInfo) -> Unit,
    private val selectedIndex: MutableIntState,
    private val listState: LazyListState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events are handled, so key-up and other events return false and are not
        // consumed.
        if (event.type != KeyEventType.KeyDown) return false
        val keyCode = event.nativeKeyEvent.keyCode
        // This is an exclusive upper bound for the range checks below; with 3 apps, the valid
        // indices are 0..2.
        val maxIndex = filteredApps.size
        return when (keyCode) {
            NativeKeyEvent.KEYCODE_DPAD_DOWN, NativeKeyEvent.KEYCODE_PAGE_DOWN -> {
                if (filteredApps.isEmpty()) false else {
                    // From -1 the selection starts at 0. Otherwise it steps by one and stops at
                    // the last item, so with 3 apps index 2 stays 2. Page Down also moves by one
                    // item.
                    selectedIndex.intValue = if (selectedIndex.intValue == -1) 0
                    else minOf(selectedIndex.intValue + 1, filteredApps.size - 1)
                    coroutineScope.launch { listState.animateScrollToItem(selectedIndex.intValue) }
                    true
                }
            }
            NativeKeyEvent.KEYCODE_DPAD_UP, NativeKeyEvent.KEYCODE_PAGE_UP -> {
                if (filteredApps.isEmpty()) false else {
                    // If the selection is already -1, UP returns false and the event is not
                    // consumed.
                    when {
                        selectedIndex.intValue > 0 -> {
                            selectedIndex.intValue--
                            coroutineScope.launch { listState.animateScrollToItem(selectedIndex.intValue) }
                            true
                        }
                        selectedIndex.intValue == 0 -> {
                            // Clear the selection
                            selectedIndex.intValue = -1
                            true
                        }
                        else -> false
                    }
                }
            }
            NativeKeyEvent.KEYCODE_ESCAPE -> {
                onDismiss(); true
            }
            // If there is no valid selection, for example -1 with 5 apps, Enter launches the first
            // app instead. With an empty list it returns false.
            NativeKeyEvent.KEYCODE_ENTER, NativeKeyEvent.KEYCODE_NUMPAD_ENTER, NativeKeyEvent.KEYCODE_DPAD_CENTER ->
                if (selectedIndex.intValue in 0..<maxIndex) {
                    onAppClick(filteredApps[selectedIndex.intValue]); onDismiss(); true
                } else if (filteredApps.isNotEmpty()) {
                    onAppClick(filteredApps[0]); onDismiss(); true
                } else false
            // Tab opens key assignment for the selected app without dismissing.
            NativeKeyEvent.KEYCODE_TAB -> {
                if (selectedIndex.intValue in 0..<maxIndex) {
                    onAssignKeyClick(filteredApps[selectedIndex.intValue]); true
                } else false
            }
            // Unlike Enter, Space does not fall back to the first app.
            NativeKeyEvent.KEYCODE_SPACE -> {
                if (selectedIndex.intValue in 0..<maxIndex) {
                    onAppClick(filteredApps[selectedIndex.intValue]); onDismiss(); true
                } else false
            }
            else -> false
        }
    }

}
