/*
 * A click handler that passes the SMS draft of its stored item to onOpenSmsAppClick.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.SearchItem
import org.velvador.launcher.model.SmsDraft

internal class OpenSmsAppClick(
    val onOpenSmsAppClick: (SmsDraft) -> Unit,
    val item: SearchItem,
) : () -> Unit {

    override fun invoke() {
        // The item must be a SearchItem.DirectSms, or this cast throws ClassCastException.
        onOpenSmsAppClick((item as SearchItem.DirectSms).draft)
    }
}
