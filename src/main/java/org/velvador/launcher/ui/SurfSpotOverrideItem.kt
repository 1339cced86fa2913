/*
 * Shows one lazy-list item holding a labelled setup text field for the spot override, passing the
 * current value, the change callback and the focus callback straight through.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SurfSpotOverrideItem(
    private val surfSpotOverride: String,
    private val onSurfSpotOverrideChange: (String) -> Unit,
    private val onTextFieldFocusChange: (Boolean) -> Unit
) : LazyItemFn {
  @Composable override fun invoke(scope: LazyItemScope) {
    SetupTextField(
        "Surfline Spot Override (e.g. manly, bondi - leave blank for auto):",
        surfSpotOverride,
        onSurfSpotOverrideChange,
        onTextFieldFocusChange)
  }
}
