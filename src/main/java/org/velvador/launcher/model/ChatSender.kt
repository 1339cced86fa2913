/*
 * Three possible senders of a chat message: the user, an agent, or the system.
 */
package org.velvador.launcher.model

enum class ChatSender {
    USER, AGENT, SYSTEM
}
