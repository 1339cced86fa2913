/*
 * Holds an SMS draft; by default it is ready to send only when both the number and the message are
 * non-blank.
 */
package org.velvador.launcher.model

data class SmsDraft(
    val recipientName: String,
    val phoneNumber: String,
    val message: String,
    val contact: ContactInfo? = null,
    val isReadyToSend: Boolean = phoneNumber.isNotBlank() && message.isNotBlank()
)
