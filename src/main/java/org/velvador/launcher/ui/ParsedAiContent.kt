/*
 * Immutable value pairing a required body string with optional sources and assumptions, both null
 * unless given.
 */
package org.velvador.launcher.ui

data class ParsedAiContent(
    val body: String,
    val sources: String? = null,
    val assumptions: String? = null
)
