/*
 * Draws one row of a lazy list of notifications. For the given index it takes that item and shows
 * it as a NotificationCard3D, wired to the captured select, open and dismiss callbacks. First it
 * builds a dirty flag word from whether the item scope and index changed. It skips the row when
 * neither changed and the composer allows skipping.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import kotlin.jvm.internal.Lambda
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationItem

class NotificationItemCardContent(private val items: List<NotificationItem>, private val isFocused: Boolean, private val highlightedNotificationIndex: Int, private val group: AppNotificationGroup, private val isLarge: Boolean, private val onSelectNotificationIndex: (Int) -> Unit, private val onOpenNotification: (NotificationItem) -> Unit, private val onDismissNotification: (String) -> Unit) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    public override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 0xe) == 0) {
            // Only when the caller left these bits unset does it ask the composer about scope: 4
            // means changed and 2 means unchanged. Index is handled the same way below, as 32 or
            // 16.
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // A changed scope or index leaves out the 2 or 16 that this test needs, so such a row is
        // always redrawn.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Tracing is bracketed only while a trace is active, and the matching
                // traceEventEnd runs in the same branch.
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)")
            }
            val item = this.items.get(index)
            composer.startReplaceableGroup(-1208794523)
            // A single notification fills the row; several leave room to peek at the next card.
            val widthFraction = if (this.group.notifications.size == 1) 1f else 0.88f
            // The card is highlighted only when the hub is focused and this row is the highlighted
            // index. Its position is shown 1-based against the group's notification count, so
            // index 0 of 3 reads as 1 of 3.
            NotificationCard3D(item, this.isFocused && index == this.highlightedNotificationIndex, index + 1, this.group.notifications.size, this.isLarge, with(scope) { Modifier.fillParentMaxWidth(widthFraction) }, NotificationItemSelectAction(this.onSelectNotificationIndex, index, this.onOpenNotification, item), NotificationItemDismissAction(this.onDismissNotification, item), NotificationActionExecutor, composer, 100663304, 0)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
