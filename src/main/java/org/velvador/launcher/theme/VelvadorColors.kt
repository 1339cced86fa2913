/*
 * Holds one theme's sixteen color tokens as immutable values, plus two aliases derived from other
 * tokens.
 */
package org.velvador.launcher.theme

import androidx.compose.ui.graphics.Color

/**
 * Velvador color palette with semantic token names.
 */
data class VelvadorColors(
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val onSurface: Color,
    val onSurfaceMuted: Color,
    val primary: Color,
    val secondary: Color,
    val tertiary: Color,
    val border: Color,
    val borderFocused: Color,
    val error: Color,
    val success: Color,
    val warning: Color,
    val info: Color,
    val promptSymbol: Color,
    val selection: Color,
) {
    /**
     * Text on primary fills uses the background color; being a getter, it is excluded from equals
     * and copy.
     */
    val onPrimary: Color get() = background
    /**
     * Alias so background content matches surface content.
     */
    val onBackground: Color get() = onSurface
}
