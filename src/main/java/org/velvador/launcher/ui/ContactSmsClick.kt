/*
 * A no-argument click handler that passes its stored ContactInfo to onContactSmsClick on every
 * invocation.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.ContactInfo

internal class ContactSmsClick(
    val onContactSmsClick: (ContactInfo) -> Unit,
    val contact: ContactInfo,
) : () -> Unit {

    override fun invoke() {
        onContactSmsClick(contact)
    }
}
