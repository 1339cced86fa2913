/*
 * Stores a provider with a change callback, and each call to invoke passes that stored provider to
 * onProviderChange.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AiModelProvider

private class AiConfigProviderClickAlt(
    private val onProviderChange: (AiModelProvider) -> Unit,
    private val provider: AiModelProvider,
) : () -> Unit {

    @Suppress("UNUSED_PARAMETER")
    override fun invoke() {
        onProviderChange(provider)
    }
}
