package org.velvador.launcher.ui

import org.velvador.launcher.model.ContactInfo
import org.velvador.launcher.model.SearchItem

internal class ContactTapClick(
    val item: SearchItem.Contact,
    val onContactSmsClick: (ContactInfo) -> Unit,
    val contact: ContactInfo,
    val onContactClick: (ContactInfo) -> Unit,
) : () -> Unit {

    /**
     * The callback is picked on each tap.
     */
    override fun invoke() {
        // In SMS mode a tap goes to the SMS action instead of opening the contact.
        (if (item.isSmsMode) onContactSmsClick else onContactClick)(contact)
    }
}
