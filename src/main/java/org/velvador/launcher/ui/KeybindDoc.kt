/*
 * Pairs a key label with text describing its action.
 */
package org.velvador.launcher.ui

data class KeybindDoc(val key: String, val action: String)
