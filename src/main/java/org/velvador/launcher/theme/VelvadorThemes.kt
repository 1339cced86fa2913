/*
 * Holds a fixed set of built-in launcher theme definitions and resolves a theme id to one of them
 * or to a stored or repository theme. Each definition pairs an id, a display name, a description
 * and sixteen positional colors, and may also set a style and a variant. allThemes gathers the
 * built-ins for getById. getById searches allThemes first, then, only when a Context is given,
 * custom themes saved as a JSON array in shared preferences, then Velvador100ThemesRepository, and
 * finally picks a built-in by the system night mode. Id matching is case-insensitive at the
 * built-in and saved-custom steps.
 */
package org.velvador.launcher.theme

import android.content.Context
import androidx.compose.ui.graphics.Color

/**
 * Library of the 9 built-in Velvador themes adapted for launcher centralized palettes.
 */
object VelvadorThemes {
    /**
     * The sixteen VelvadorColors arguments are positional, so each theme must list its colors in
     * the parameter order of VelvadorColors.
     */
    val vantablack = VelvadorThemeDefinition(
        id = "vantablack",
        name = "Vantablack",
        description = "Pitch-black monochrome minimalist cyberdeck aesthetic",
        colors = VelvadorColors(
            Color(0xFF000000),
            Color(0xFF0D0D0D),
            Color(0xFF1A1A1A),
            Color(0xFFFFFFFF),
            Color(0xFF888888),
            Color(0xFFE0E0E0),
            Color(0xFFB0B0B0),
            Color(0xFF8D8D8D),
            Color(0xFF222222),
            Color(0xFFFFFFFF),
            Color(0xFFCF6679),
            Color(0xFF4EBA6F),
            Color(0xFFFFD54F),
            Color(0xFF81D4FA),
            Color(0xFFFFFFFF),
            Color(0xFF242424)
        ),
        style = VelvadorStyle(
            panelAlpha = 0.98f,
            enableNeonGlow = false
        ),
        variant = "dark"
    )

    /**
     * gruvboxLight is the only built-in with variant "day", and getById returns it as the fallback
     * when the device is not in night mode.
     */
    val gruvboxLight = VelvadorThemeDefinition(
        id = "gruvbox-light",
        name = "Gruvbox Light",
        description = "Retro groove warm cream palette with high contrast black & ink tones",
        colors = VelvadorColors(
            Color(0xFFFBF1C7),
            Color(0xFFF2E5BC),
            Color(0xFFEBDBB2),
            Color(0xFF282828),
            Color(0xFF7C6F64),
            Color(0xFFAF3A03),
            Color(0xFF076678),
            Color(0xFF8F3F71),
            Color(0xFFD5C4A1),
            Color(0xFFAF3A03),
            Color(0xFF9D0006),
            Color(0xFF79740E),
            Color(0xFFB57614),
            Color(0xFF076678),
            Color(0xFFAF3A03),
            Color(0xFFD5C4A1)
        ),
        style = VelvadorStyle(
            panelAlpha = 0.95f,
            enableNeonGlow = false
        ),
        variant = "day"
    )

    /**
     * Without style or mode, this theme takes the VelvadorThemeDefinition defaults, as do the other
     * themes that omit them.
     */
    val CatppuccinMocha = VelvadorThemeDefinition(
        id = "catppuccin-mocha",
        name = "Catppuccin Mocha",
        description = "Soothing pastel theme for high-spirited hackers",
        colors = VelvadorColors(
            Color(0xFF1E1E2E),
            Color(0xFF181825),
            Color(0xFF313244),
            Color(0xFFCDD6F4),
            Color(0xFFA6ADC8),
            Color(0xFFCBA6F7),
            Color(0xFF89B4FA),
            Color(0xFFF5C2E7),
            Color(0xFF313244),
            Color(0xFFCBA6F7),
            Color(0xFFF38BA8),
            Color(0xFFA6E3A1),
            Color(0xFFF9E2AF),
            Color(0xFF89DCEB),
            Color(0xFFF5C2E7),
            Color(0xFF45475A)
        )
    )

    val TokyoNight = VelvadorThemeDefinition(
        id = "tokyo-night",
        name = "Tokyo Night",
        description = "A clean dark theme celebrating the lights of downtown Tokyo",
        colors = VelvadorColors(
            Color(0xFF1A1B26),
            Color(0xFF16161E),
            Color(0xFF24283B),
            Color(0xFFC0CAF5),
            Color(0xFF565F89),
            Color(0xFF7AA2F7),
            Color(0xFF7DCFFF),
            Color(0xFFBB9AF7),
            Color(0xFF292E42),
            Color(0xFF7AA2F7),
            Color(0xFFF7768E),
            Color(0xFF9ECE6A),
            Color(0xFFE0AF68),
            Color(0xFF2AC3DE),
            Color(0xFF7DCFFF),
            Color(0xFF33467C)
        )
    )

    val GruvboxDark = VelvadorThemeDefinition(
        id = "gruvbox-dark",
        name = "Gruvbox Dark",
        description = "Retro groove warm colors with optimal contrast",
        colors = VelvadorColors(
            Color(0xFF282828),
            Color(0xFF1D2021),
            Color(0xFF3C3836),
            Color(0xFFEBDBB2),
            Color(0xFF928374),
            Color(0xFFFE8019),
            Color(0xFFFABD2F),
            Color(0xFF8EC07C),
            Color(0xFF3C3836),
            Color(0xFFFE8019),
            Color(0xFFFB4934),
            Color(0xFFB8BB26),
            Color(0xFFFABD2F),
            Color(0xFF83A598),
            Color(0xFFFE8019),
            Color(0xFF504945)
        )
    )

    val RosePine = VelvadorThemeDefinition(
        id = "rose-pine",
        name = "Rosé Pine",
        description = "All natural pine, faux fur and delicate warmth",
        colors = VelvadorColors(
            Color(0xFF191724),
            Color(0xFF1F1D2E),
            Color(0xFF26233A),
            Color(0xFFE0DEF4),
            Color(0xFF908CAA),
            Color(0xFFEBBCBA),
            Color(0xFF31748F),
            Color(0xFFF6C177),
            Color(0xFF26233A),
            Color(0xFFEBBCBA),
            Color(0xFFEB6F92),
            Color(0xFF9CCFD8),
            Color(0xFFF6C177),
            Color(0xFFC4A7E7),
            Color(0xFFEBBCBA),
            Color(0xFF403D52)
        )
    )

    /**
     * getById matches on id alone, so "nord" resolves here but the display name "Nord Arctic" does
     * not.
     */
    val Nord = VelvadorThemeDefinition(
        id = "nord",
        name = "Nord Arctic",
        description = "An arctic, north-bluish clean and elegant palette",
        colors = VelvadorColors(
            Color(0xFF2E3440),
            Color(0xFF242933),
            Color(0xFF3B4252),
            Color(0xFFECEFF4),
            Color(0xFF7E889B),
            Color(0xFF88C0D0),
            Color(0xFF81A1C1),
            Color(0xFFB48EAD),
            Color(0xFF4C566A),
            Color(0xFF88C0D0),
            Color(0xFFBF616A),
            Color(0xFFA3BE8C),
            Color(0xFFEBCB8B),
            Color(0xFF5E81AC),
            Color(0xFF88C0D0),
            Color(0xFF434C5E)
        )
    )

    /**
     * This is the only built-in that sets enableNeonGlow to true. Positions four, six, ten, twelve
     * and fifteen all hold the same green, so whatever roles map to those slots look identical
     * here.
     */
    val OledMatrix = VelvadorThemeDefinition(
        id = "oled-matrix",
        name = "OLED Matrix",
        description = "Pure pitch-black battery saver with phosphor emerald glow",
        colors = VelvadorColors(
            Color(0xFF000000),
            Color(0xFF080808),
            Color(0xFF121212),
            Color(0xFF00FF66),
            Color(0xFF008F39),
            Color(0xFF00FF66),
            Color(0xFF00E5FF),
            Color(0xFF39FF14),
            Color(0xFF14331C),
            Color(0xFF00FF66),
            Color(0xFFFF2A2A),
            Color(0xFF00FF66),
            Color(0xFFFFCC00),
            Color(0xFF00E5FF),
            Color(0xFF00FF66),
            Color(0xFF003816)
        ),
        style = VelvadorStyle(
            enableNeonGlow = true,
            panelAlpha = 0.95f
        )
    )

    /**
     * Positions six, ten, eleven and fifteen all hold the same pink, so the roles in those slots
     * cannot be told apart in this theme.
     */
    val MonokaiPro = VelvadorThemeDefinition(
        id = "monokai-pro",
        name = "Monokai Pro",
        description = "Precision color spectrum on charcoal for optimal focus",
        colors = VelvadorColors(
            Color(0xFF2D2A2E),
            Color(0xFF221F22),
            Color(0xFF403E41),
            Color(0xFFFCFCFA),
            Color(0xFF727072),
            Color(0xFFFF6188),
            Color(0xFF78DCE8),
            Color(0xFFFFD866),
            Color(0xFF403E41),
            Color(0xFFFF6188),
            Color(0xFFFF6188),
            Color(0xFFA9DC76),
            Color(0xFFFC9867),
            Color(0xFFAB9DF2),
            Color(0xFFFF6188),
            Color(0xFF49464E)
        )
    )

    /**
     * Object properties initialize in declaration order, so every theme val must be declared above
     * this list, or its entry would be null at runtime. getById scans this list in order, but the
     * nine ids are distinct, so order never changes which theme is found.
     */
    val allThemes: List<VelvadorThemeDefinition> = listOf(
        vantablack,
        gruvboxLight,
        CatppuccinMocha,
        TokyoNight,
        GruvboxDark,
        RosePine,
        Nord,
        OledMatrix,
        MonokaiPro
    )

    /**
     * Retrieves theme definition by theme identifier with fallbacks to saved custom themes and the 100 themes repository.
     */
    fun getById(id: String, context: Context? = null): VelvadorThemeDefinition {
        // With ignoreCase, an id such as "Gruvbox-Dark" still finds the gruvbox-dark built-in.
        val found = allThemes.firstOrNull { it.id.equals(id, ignoreCase = true) }
        // Returning here means a saved custom theme or a repository theme with a built-in's id can
        // never replace that built-in.
        if (found != null) return found
        
        // Without a Context, preferences, the repository and the night-mode check cannot be
        // reached, so this whole block is skipped.
        if (context != null) {
            // customDef is declared outside the try so that a match survives the block and can be
            // returned after it.
            var customDef: VelvadorThemeDefinition? = null
            // Any exception while reading or parsing ends the custom-theme scan and leaves
            // customDef as it was. An entry that fails to parse before the matching one stops the
            // scan, and lookup then moves on to the repository.
            try {
                // First check if it is a saved custom theme from prefs
                val prefs = context.getSharedPreferences("velvador_prefs", android.content.Context.MODE_PRIVATE)
                // A missing key gives null, which skips straight to the repository lookup.
                val savedCustomsJson = prefs.getString("saved_custom_themes", null)
                if (savedCustomsJson != null) {
                    // The JSONArray constructor throws on text that is not a JSON array, and the
                    // catch below absorbs that.
                    val array = org.json.JSONArray(savedCustomsJson)
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        // Each entry is fully converted before its id is compared, so any entry
                        // reached during the scan must convert without throwing.
                        val def = org.velvador.launcher.theme.velvadorThemeDefinitionFromJson(obj)
                        // Only the id is compared, case-insensitively, in the same way as the
                        // built-in check above.
                        if (def.id.equals(id, ignoreCase = true)) {
                            customDef = def
                            // The first matching entry wins, and later entries with the same id
                            // are ignored.
                            break
                        }
                    }
                }
            } catch (e: Exception) {}
            // A saved custom theme takes precedence over a repository theme with the same id.
            if (customDef != null) return customDef
            
            // Otherwise look up in the 100 themes repository
            val remoteDef = org.velvador.launcher.theme.Velvador100ThemesRepository.getInstance(context).getById(id)
            // A null result means the repository has no theme with this id, so resolution falls
            // through to the system-mode fallback.
            if (remoteDef != null) return remoteDef

            // Fall back to the light theme in day mode, otherwise to the dark one
            val isLight = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_NO
            // Masking uiMode keeps only the night bits. Only UI_MODE_NIGHT_NO counts as light, so
            // both UI_MODE_NIGHT_YES and UI_MODE_NIGHT_UNDEFINED select vantablack.
            return if (isLight) gruvboxLight else vantablack
        }
        // With no Context, an unmatched id always yields vantablack, whatever the system mode is.
        return vantablack
    }
}
