package org.velvador.launcher.theme

/**
 * One theme: palette, style and terminal look, plus the catalogue details of extended themes.
 * The fields are the ones toJson()/velvadorThemeDefinitionFromJson() serialise.
 */
data class VelvadorThemeDefinition(
    val id: String,
    val name: String,
    val description: String = "",
    val colors: VelvadorColors,
    val style: VelvadorStyle = VelvadorStyle(),
    val terminalStyle: TerminalStyle = TerminalStyle(),
    val isExtended: Boolean = false,
    val motif: String = "",
    val index: Int = 0,
    val variant: String = "dark",
    val author: String = "",
    val link: String = "",
    val wallpaperUrl: String = "",
    val wallpapers: List<String> = emptyList(),
)
