package org.velvador.launcher.ui

/**
 * When invoked, calls onModelChange with the captured model and nothing else.
 */
class SelectModelAction          (private val onModelChange: (String) -> Unit, private val model: String) : () -> Unit {
    override fun invoke() = onModelChange(model)
}
