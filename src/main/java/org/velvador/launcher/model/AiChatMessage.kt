/*
 * Immutable chat message; id defaults to a random UUID, and timestamp to construction time in
 * epoch milliseconds.
 */
package org.velvador.launcher.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class AiChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val sender: ChatSender,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val modelName: String? = null,
    val isError: Boolean = false
) {
    val formattedTime: String
        get() {
            // A new formatter is built on each call and uses the default time zone, so 2:05 pm
            // gives 14:05.
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            return sdf.format(Date(timestamp))
        }
}
