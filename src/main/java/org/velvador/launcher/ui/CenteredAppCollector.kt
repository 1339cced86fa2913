package org.velvador.launcher.ui

import kotlinx.coroutines.flow.FlowCollector
import org.velvador.launcher.model.AppInfo

internal class CenteredAppCollector<T>(
    private val onCenteredAppChanged: (AppInfo) -> Unit,
) : FlowCollector<AppInfo?> {
    // Null values are ignored; only a real centered app is reported.
    override suspend fun emit(value: AppInfo?) {
        if (value != null) {
            // Runs inside the collecting coroutine, so the next value waits until this returns.
            onCenteredAppChanged(value)
        }
    }
}
