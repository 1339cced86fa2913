package org.velvador.launcher.ui

/**
 * When invoked, calls onModelChange with the captured m and nothing else.
 */
class SelectModelAction          (private val onModelChange: (String) -> Unit, private val m: String) : () -> Unit {
    override fun invoke() = onModelChange(m)
}
