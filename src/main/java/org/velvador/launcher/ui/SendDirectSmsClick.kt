/*
 * A click handler that passes the SMS draft of its stored item to onSendSmsClick.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.SearchItem
import org.velvador.launcher.model.SmsDraft

internal class SendDirectSmsClick(
    val onSendSmsClick: (SmsDraft) -> Unit,
    val item: SearchItem,
) : () -> Unit {

    override fun invoke() {
        // The item must be a SearchItem.DirectSms, or this cast throws ClassCastException.
        onSendSmsClick((item as SearchItem.DirectSms).draft)
    }
}
