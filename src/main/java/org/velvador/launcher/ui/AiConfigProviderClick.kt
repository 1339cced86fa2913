/*
 * Binds one provider to onProviderChange as a no-argument callback, so each invocation reports
 * that same provider.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AiModelProvider

private class AiConfigProviderClick(
    private val onProviderChange: (AiModelProvider) -> Unit,
    private val provider: AiModelProvider,
) : () -> Unit {

    @Suppress("UNUSED_PARAMETER")
    override fun invoke() {
        onProviderChange(provider)
    }
}
