package org.velvador.launcher.ui

import org.velvador.launcher.model.SearchItem

internal class DialNumberClick(
    val onDialNumberClick: (String) -> Unit,
    val item: SearchItem,
) : () -> Unit {

    override fun invoke() {
        // Throws ClassCastException unless item is a SearchItem.DirectDial.
        onDialNumberClick((item as SearchItem.DirectDial).number)
    }
}
