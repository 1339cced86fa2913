/*
 * Converts launcher themes to and from JSON and adapts palettes from the remote palette schema
 * into VelvadorThemeDefinition values. parseHexColor reads every color string here, and colorToHex
 * is its inverse, so toJson and velvadorThemeDefinitionFromJson round-trip colors and metadata.
 * parsePalettyColorJson maps a terminal-style palette (core colors plus normal and bright ANSI
 * slots) onto the UI color roles and fills each missing slot from dark or light defaults.
 */
package org.velvador.launcher.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.util.UUID
import org.json.JSONObject

/**
 * Built-in theme used when no Paletty palette can be loaded.
 */
val PalettyThemeFallback: VelvadorThemeDefinition = VelvadorThemeDefinition(
    id = "paletty_midnight",
    name = "Midnight Paletty",
    description = "Paletty community theme: Midnight (A+)",
    colors = VelvadorColors(
        background = Color(0xFF08111B),
        surface = Color(0xFF0E1F30),
        surfaceVariant = Color(0xFF1B324C),
        onSurface = Color(0xFFFFFFFF),
        onSurfaceMuted = Color(0xFFD0D7DE),
        primary = Color(0xFF2E9CFB),
        secondary = Color(0xFF00CADB),
        tertiary = Color(0xFFC088E0),
        border = Color(0xFF1B324C),
        borderFocused = Color(0xFF2E9CFB),
        error = Color(0xFFE87878),
        success = Color(0xFF00FF92),
        warning = Color(0xFFFEFC7F),
        info = Color(0xFF00EEFF),
        promptSymbol = Color(0xFF00FF92),
        selection = Color(0xFF4E7CB0)
    ),
    style = VelvadorStyle(),
    terminalStyle = TerminalStyle(),
    isExtended = true,
    motif = "Paletty",
    variant = "dark",
    author = "sample-studio",
    link = "https://paletty.dev/p/midnight-a"
)

/**
 * Parses hex color strings ("#AARRGGBB", "#RRGGBB" or "#RGB") to Compose Color.
 */
fun parseHexColor(hexStr: String?, defaultColor: Color): Color {
    // Missing JSON keys reach this function as empty strings from optString, so they take this
    // early return.
    if (hexStr.isNullOrBlank()) return defaultColor
    // Whitespace is trimmed before the '#' is removed, so " #ABC " still parses; after that the
    // digit count alone chooses the branch.
    val clean = hexStr.trim().removePrefix("#")
    return try {
        when (clean.length) {
            3 -> {
                // Shorthand doubles each digit: "ABC" becomes "AABBCC", and alpha is then forced
                // to FF, giving 0xFFAABBCC.
                val expandedHex = "${clean[0]}${clean[0]}${clean[1]}${clean[1]}${clean[2]}${clean[2]}"
                Color(expandedHex.toLong(16) or 0xFF000000)
            }
            6 -> {
                // Six digits carry no alpha, so FF is ORed into the top byte to make the color
                // opaque.
                Color(clean.toLong(16) or 0xFF000000)
            }
            8 -> {
                val value = clean.toLong(16)
                // Isolates the top byte; for example "80FF0000" gives a = 0x80, a half-transparent
                // red.
                val a = (value and 0xFF000000) shr 24
                // Only an alpha of exactly zero is promoted; alpha 01 stays nearly invisible here
                // and is left for callers such as velvadorThemeDefinitionFromJson to reject.
                if (a == 0L) {
                    // Fallback to fully opaque if parsed alpha is zero
                    Color(value or 0xFF000000)
                } else {
                    Color(value)
                }
            }
            else -> defaultColor
        }
    } catch (e: Exception) {
        // Non-hex characters make toLong throw NumberFormatException, which is caught so a bad
        // string yields the default; for example "GG0000" returns defaultColor.
        defaultColor
    }
}

/**
 * Converts a Compose Color to a hex string format: "#AARRGGBB".
 */
fun colorToHex(color: Color): String {
    // toArgb returns a signed Int, and %08X prints its two's-complement bits, so opaque white
    // becomes "#FFFFFFFF"; the eight digits always include alpha, matching the 8-digit branch of
    // parseHexColor.
    return String.format("#%08X", color.toArgb())
}

/**
 * Serializes VelvadorThemeDefinition to JSONObject.
 */
fun VelvadorThemeDefinition.toJson(): JSONObject {
    // Keys here must match the names velvadorThemeDefinitionFromJson reads; renaming one side
    // alone makes that field silently load as its default.
    val obj = JSONObject()
    obj.put("id", id)
    obj.put("name", name)
    obj.put("description", description)
    obj.put("author", author)
    obj.put("motif", motif)
    obj.put("link", link)
    obj.put("variant", variant)
    obj.put("isExtended", isExtended)
    obj.put("index", index)
    obj.put("wallpaperUrl", wallpaperUrl)

    // Colors are written with alpha as "#AARRGGBB" so velvadorThemeDefinitionFromJson can restore
    // them.
    val colorsObj = JSONObject()
    colorsObj.put("background", colorToHex(colors.background))
    colorsObj.put("surface", colorToHex(colors.surface))
    colorsObj.put("surfaceVariant", colorToHex(colors.surfaceVariant))
    colorsObj.put("onSurface", colorToHex(colors.onSurface))
    colorsObj.put("onSurfaceMuted", colorToHex(colors.onSurfaceMuted))
    colorsObj.put("primary", colorToHex(colors.primary))
    colorsObj.put("secondary", colorToHex(colors.secondary))
    colorsObj.put("tertiary", colorToHex(colors.tertiary))
    colorsObj.put("border", colorToHex(colors.border))
    colorsObj.put("borderFocused", colorToHex(colors.borderFocused))
    colorsObj.put("error", colorToHex(colors.error))
    colorsObj.put("success", colorToHex(colors.success))
    colorsObj.put("warning", colorToHex(colors.warning))
    colorsObj.put("info", colorToHex(colors.info))
    colorsObj.put("promptSymbol", colorToHex(colors.promptSymbol))
    colorsObj.put("selection", colorToHex(colors.selection))

    // style and terminalStyle are not serialized, so a save-and-load round trip rebuilds them with
    // their default constructors.
    obj.put("colors", colorsObj)
    return obj
}

/**
 * Deserializes VelvadorThemeDefinition from JSONObject.
 */
fun velvadorThemeDefinitionFromJson(obj: JSONObject): VelvadorThemeDefinition {
    // A missing or non-object "colors" entry becomes an empty object, so every color below falls
    // back to its default instead of failing.
    val colorsObj = obj.optJSONObject("colors") ?: JSONObject()

    // Nearly transparent colors are replaced by the default
    fun safe(key: String, def: Color): Color = parseHexColor(colorsObj.optString(key), def).let {
        // Alpha is a 0 to 1 float, so < 0.1 rejects alpha bytes up to 25; "#10FFFFFF" (16/255,
        // about 0.06) gives the default, while "#00FFFFFF" was already made opaque by
        // parseHexColor and is kept.
        if (it.alpha < 0.1f) def else it
    }

    val colors = VelvadorColors(
        background = safe("background", Color(0xFF1E1E2E)),
        surface = safe("surface", Color(0xFF181825)),
        surfaceVariant = safe("surfaceVariant", Color(0xFF313244)),
        onSurface = safe("onSurface", Color(0xFFCDD6F4)),
        onSurfaceMuted = safe("onSurfaceMuted", Color(0xFFA6ADC8)),
        primary = safe("primary", Color(0xFFCBA6F7)),
        secondary = safe("secondary", Color(0xFF89B4FA)),
        tertiary = safe("tertiary", Color(0xFFF5C2E7)),
        border = safe("border", Color(0xFF313244)),
        borderFocused = safe("borderFocused", Color(0xFFCBA6F7)),
        error = safe("error", Color(0xFFF38BA8)),
        success = safe("success", Color(0xFFA6E3A1)),
        warning = safe("warning", Color(0xFFF9E2AF)),
        info = safe("info", Color(0xFF89DCEB)),
        promptSymbol = safe("promptSymbol", Color(0xFFF5C2E7)),
        selection = safe("selection", Color(0xFF45475A))
    )

    // id and name use getString, so a missing key throws JSONException to the caller; every other
    // field is optional and takes the default shown.
    return VelvadorThemeDefinition(
        id = obj.getString("id"),
        name = obj.getString("name"),
        description = obj.optString("description", "Custom Paletty Theme"),
        colors = colors,
        style = VelvadorStyle(),
        terminalStyle = TerminalStyle(),
        isExtended = obj.optBoolean("isExtended", true),
        motif = obj.optString("motif", "Paletty"),
        index = obj.optInt("index", 0),
        variant = obj.optString("variant", "dark"),
        author = obj.optString("author", "Paletty.dev"),
        link = obj.optString("link", "https://paletty.dev"),
        wallpaperUrl = obj.optString("wallpaperUrl", "")
    )
}

/**
 * Adapts the Paletty color theme JSON schema to Velvador Theme Definition.
 */
fun parsePalettyColorJson(obj: JSONObject): VelvadorThemeDefinition {
    // Without an id, the first 8 characters of a random UUID are used, so the same palette parsed
    // twice gets two different ids.
    val id = obj.optString("id", UUID.randomUUID().toString().take(8))
    // The prefix is added only once: "abc" becomes "paletty_abc", while "paletty_abc" is kept as
    // is.
    val safeId = if (id.startsWith("paletty_")) id else "paletty_$id"
    val name = obj.optString("name", "Paletty Theme")
    // The slug defaults to the raw id, not safeId, so for id "abc" the link ends in "abc".
    val slug = obj.optString("slug", id)
    val isDark = obj.optBoolean("is_dark", true)
    val authorObj = obj.optJSONObject("author")
    // author must be an object holding a username; a plain string or absent author makes
    // optJSONObject return null, which selects the default name.
    val author = authorObj?.optString("username", "Paletty.dev") ?: "Paletty.dev"

    // Keys such as "core.background" are flat names that contain dots and are looked up directly
    // in this one object, not as nested paths.
    val colorObj = obj.optJSONObject("colors") ?: JSONObject()

    // is_dark sets both these defaults and the output variant, so a light palette with missing
    // core colors still gets a light background and dark text.
    val defaultBg = if (isDark) Color(0xFF0C0D0E) else Color(0xFFF5F5F5)
    val defaultFg = if (isDark) Color(0xFFECEFF4) else Color(0xFF111111)

    val bg = parseHexColor(colorObj.optString("core.background"), defaultBg)
    val fg = parseHexColor(colorObj.optString("core.foreground"), defaultFg)
    val cursor = parseHexColor(colorObj.optString("core.cursor"), Color(0xFF00FF92))
    val selection = parseHexColor(colorObj.optString("core.selectionBackground"), if (isDark) Color(0xFF33467C) else Color(0xFFC0D5F0))

    val c0 = parseHexColor(colorObj.optString("ansi.normal.0"), if (isDark) Color(0xFF141618) else Color(0xFFE5E5E5))
    val c1 = parseHexColor(colorObj.optString("ansi.normal.1"), Color(0xFFFF5555))
    val c2 = parseHexColor(colorObj.optString("ansi.normal.2"), Color(0xFF33FF33))
    val c3 = parseHexColor(colorObj.optString("ansi.normal.3"), Color(0xFFFFB000))
    val c4 = parseHexColor(colorObj.optString("ansi.normal.4"), Color(0xFF349BF0))
    val c5 = parseHexColor(colorObj.optString("ansi.normal.5"), Color(0xFFFF2A85))
    val c6 = parseHexColor(colorObj.optString("ansi.normal.6"), Color(0xFF00E5FF))
    val c7 = parseHexColor(colorObj.optString("ansi.normal.7"), if (isDark) Color(0xFF8892B0) else Color(0xFF666666))

    val c8 = parseHexColor(colorObj.optString("ansi.bright.0"), if (isDark) Color(0xFF232B25) else Color(0xFFCCCCCC))
    // Each missing bright slot copies its normal counterpart, so a palette with only the eight
    // normal colors still fills every role.
    val c9 = parseHexColor(colorObj.optString("ansi.bright.1"), c1)
    val c10 = parseHexColor(colorObj.optString("ansi.bright.2"), c2)
    val c11 = parseHexColor(colorObj.optString("ansi.bright.3"), c3)
    val c12 = parseHexColor(colorObj.optString("ansi.bright.4"), c4)
    val c13 = parseHexColor(colorObj.optString("ansi.bright.5"), c5)
    val c14 = parseHexColor(colorObj.optString("ansi.bright.6"), c6)

    // Accent: bright blue, else bright cyan, else normal blue
    val accent = when {
        // has() tests whether the key is present, not whether it is valid: a present but
        // unparseable bright.4 still selects c12, which parseHexColor has already set to c4.
        colorObj.has("ansi.bright.4") -> c12
        colorObj.has("ansi.bright.6") -> c14
        else -> c4
    }

    // Roles follow ANSI slot meanings: slot 0 and bright 0 for surfaces and borders, slots 1, 2
    // and 3 for error, success and warning, and normal 7 for muted text. The prompt symbol uses
    // the cursor color only when core.cursor exists; otherwise it uses c10.
    val colors = VelvadorColors(
        background = bg,
        surface = c0,
        surfaceVariant = c8,
        onSurface = fg,
        onSurfaceMuted = c7,
        primary = accent,
        secondary = if (colorObj.has("ansi.bright.6")) c14 else c6,
        tertiary = if (colorObj.has("ansi.bright.5")) c13 else c5,
        info = c14,
        success = c2,
        error = c1,
        warning = c3,
        border = c8,
        borderFocused = accent,
        selection = selection,
        promptSymbol = if (colorObj.has("core.cursor")) cursor else c10
    )

    // Adapted palettes always get default styles and isExtended true; only the variant string
    // depends on is_dark, as "dark" or "day".
    return VelvadorThemeDefinition(
        id = safeId,
        name = name,
        description = "Paletty community theme: $name by $author",
        colors = colors,
        style = VelvadorStyle(),
        terminalStyle = TerminalStyle(),
        isExtended = true,
        motif = "Paletty",
        variant = if (isDark) "dark" else "day",
        author = author,
        link = "https://paletty.dev/p/$slug"
    )
}
