package org.velvador.launcher.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** A single message shown in the terminal chat */
data class TerminalMessage(
    val id: String = UUID.randomUUID().toString(),
    val type: MessageType,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    /** Extra metadata string */
    val extraData: String? = null
) {
    /**
     * Formats as 24-hour time in the device's default time zone, e.g. 13:05:09. A new formatter is
     * built on each call.
     */
    fun getFormattedTime(): String {
        return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timestamp))
    }
}
