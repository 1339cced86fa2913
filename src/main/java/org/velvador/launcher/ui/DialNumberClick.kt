/*
 * A click handler that passes the number of its stored DirectDial item to onDialNumberClick.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.SearchItem

internal class DialNumberClick(
    val onDialNumberClick: (String) -> Unit,
    val item: SearchItem.DirectDial,
) : () -> Unit {

    override fun invoke() {
        onDialNumberClick(item.number)
    }
}
