/*
 * Provides a theme definition to composables through a static composition local. Readers outside
 * any VelvadorLauncherTheme get vantablack.
 */
package org.velvador.launcher.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

val LocalVelvadorTheme = staticCompositionLocalOf { VelvadorThemes.vantablack }

@Composable
fun VelvadorLauncherTheme(themeDefinition: VelvadorThemeDefinition, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalVelvadorTheme provides themeDefinition, content = content)
}
