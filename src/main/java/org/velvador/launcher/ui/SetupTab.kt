/*
 * Pairs an integer id with a title string, with value-based equality.
 */
package org.velvador.launcher.ui

internal data class SetupTab(val id: Int, val title: String)
