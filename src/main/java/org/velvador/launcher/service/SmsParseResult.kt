/*
 * Holds the result of parsing text as an SMS request: the recipient text, the message and any
 * contact matches.
 */
package org.velvador.launcher.service

import org.velvador.launcher.model.ContactInfo

data class SmsParseResult(
    val isSmsQuery: Boolean,
    val recipientQuery: String,
    val message: String,
    val matchedContact: ContactInfo? = null,
    val resolvedNumber: String? = null,
    val candidateContacts: List<ContactInfo> = emptyList()
)
