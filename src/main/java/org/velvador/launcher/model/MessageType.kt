/*
 * Lists the seven kinds a message can be, from system and user text to commands, errors and
 * successes.
 */
package org.velvador.launcher.model

enum class MessageType {
    SYSTEM,
    USER,
    AGENT,
    APP_LAUNCH,
    COMMAND,
    ERROR,
    SUCCESS,
}
