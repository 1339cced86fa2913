/*
 * Handles hardware key presses for the notification carousel, acting only on key-down events and
 * returning whether the key was consumed. Up and down move the centred group by one and scroll to
 * it. Left and right step the highlighted notification within the centred group. The delete keys
 * dismiss, and enter, centre and space open. Every action goes through shared helpers that read
 * the centred item from the list state, and highlightedNotificationIndex is fixed at construction,
 * so left and right always step from that captured value.
 */
package org.velvador.launcher.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationItem

internal class NotificationKeyHandler(
    private val groups: List<AppNotificationGroup>,
    private val highlightedNotificationIndex: Int,
    private val onSelectNotificationIndex: (Int) -> Unit,
    private val listState: LazyListState,
    private val onSelectGroup: (Int) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val carouselHeightPx: MutableFloatState,
    private val onOpenNotification: (NotificationItem) -> Unit,
    private val onDismissNotification: (String) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        // Key-up and other event types return false and stay unconsumed, so each press acts once.
        if (keyEvent.type != KeyEventType.KeyDown) return false

        return when (event.keyCode) {
            // Forward delete and backspace call the same dismiss helper, and both are always
            // consumed.
            AndroidKeyEvent.KEYCODE_FORWARD_DEL -> {
                dismissCenteredNotification(groups, highlightedNotificationIndex, onDismissNotification, listState)
                true
            }
            AndroidKeyEvent.KEYCODE_DEL -> {
                dismissCenteredNotification(groups, highlightedNotificationIndex, onDismissNotification, listState)
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                // Clamped at 0, so pressing up on the first group scrolls back to that same group.
                val target = (listState.getCenteredItemIndex() - 1).coerceAtLeast(0)
                scrollToCenterItem(groups, onSelectGroup, coroutineScope, listState, carouselHeightPx, target)
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                // Clamped to the last index; for example, with 5 groups and group 4 centred,
                // min(5, 4) = 4 keeps the final group centred.
                val target = (listState.getCenteredItemIndex() + 1).coerceAtMost(groups.size - 1)
                scrollToCenterItem(groups, onSelectGroup, coroutineScope, listState, carouselHeightPx, target)
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                // The selection changes only if a centred group exists and has notifications, but
                // the key is consumed either way.
                val group = groups.getOrNull(listState.getCenteredItemIndex())
                if (group != null && group.notifications.isNotEmpty()) {
                    onSelectNotificationIndex((highlightedNotificationIndex - 1).coerceAtLeast(0))
                }
                true
            }
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                val group = groups.getOrNull(listState.getCenteredItemIndex())
                if (group != null && group.notifications.isNotEmpty()) {
                    // Clamped to the last notification; for example, with 3 notifications and
                    // index 2 highlighted, min(3, 2) = 2.
                    onSelectNotificationIndex((highlightedNotificationIndex + 1).coerceAtMost(group.notifications.lastIndex))
                }
                true
            }
            AndroidKeyEvent.KEYCODE_ENTER, AndroidKeyEvent.KEYCODE_DPAD_CENTER -> {
                openCenteredNotification(groups, highlightedNotificationIndex, onOpenNotification, listState)
                true
            }
            AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                openCenteredNotification(groups, highlightedNotificationIndex, onOpenNotification, listState)
                true
            }
            AndroidKeyEvent.KEYCODE_SPACE -> {
                openCenteredNotification(groups, highlightedNotificationIndex, onOpenNotification, listState)
                true
            }
            else -> false
        }
    }
}
