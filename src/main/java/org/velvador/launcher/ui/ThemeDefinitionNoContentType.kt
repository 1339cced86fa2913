/*
 * Content-type function that gives every theme definition the same null type.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.theme.VelvadorThemeDefinition

object ThemeDefinitionNoContentType : (VelvadorThemeDefinition) -> Any? {
    override fun invoke(theme: VelvadorThemeDefinition): Any? = null
}
