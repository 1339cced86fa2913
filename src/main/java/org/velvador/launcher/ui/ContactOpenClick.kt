/*
 * A no-argument click handler that calls onContactClick with the ContactInfo fixed at
 * construction.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.ContactInfo

internal class ContactOpenClick(
    val onContactClick: (ContactInfo) -> Unit,
    val contact: ContactInfo,
) : () -> Unit {

    override fun invoke() {
        onContactClick(contact)
    }
}
