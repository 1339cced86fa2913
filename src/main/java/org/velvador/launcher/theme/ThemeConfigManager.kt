/*
 * Keeps the active launcher theme in a StateFlow and stores its id, plus a JSON array of
 * user-saved themes, in private SharedPreferences. The starting value is resolved once at
 * construction from the stored id. A saved custom theme with that id is preferred over a built-in
 * lookup. setTheme, saveCustomTheme, deleteCustomTheme and cycleNextTheme write preferences before
 * emitting, so collectors see each change in the same call. Custom-theme edits reread the whole
 * stored list, change it and rewrite it.
 */
package org.velvador.launcher.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

class ThemeConfigManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("velvador_prefs", Context.MODE_PRIVATE)
    /**
     * loadInitialTheme reads prefs during construction, so prefs must be initialised above this
     * line.
     */
    private val _currentTheme = MutableStateFlow(loadInitialTheme())
    val currentTheme: StateFlow<VelvadorThemeDefinition> = _currentTheme.asStateFlow()

    @JvmName("currentThemeFlow")
    fun getCurrentTheme(): StateFlow<VelvadorThemeDefinition> = currentTheme

    fun isSystemDark(): Boolean =
        (context.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) !=
            android.content.res.Configuration.UI_MODE_NIGHT_NO

    fun getDefaultThemeForSystem(): VelvadorThemeDefinition =
        VelvadorThemes.getById("100-nes", context)

    private fun loadInitialTheme(): VelvadorThemeDefinition {
        val default = getDefaultThemeForSystem()
        val savedId = prefs.getString(KEY_THEME_ID, null)
            ?: default.id
        // The saved-list lookup runs before the built-in lookup, so a custom theme sharing a
        // built-in's id shadows it.
        val custom = loadSavedCustomThemes().find { it.id == savedId }
        if (custom != null) return custom
        return VelvadorThemes.getById(savedId, context)
    }

    fun setTheme(theme: VelvadorThemeDefinition) {
        prefs.edit().putString(KEY_THEME_ID, theme.id).apply()
        _currentTheme.value = theme
    }

    // ── Persisted custom themes ───────────────────────────────────────────

    fun loadSavedCustomThemes(): List<VelvadorThemeDefinition> {
        // A missing key and unparsable JSON both yield an empty list, so a single corrupt entry
        // hides every saved theme.
        val raw = prefs.getString(KEY_SAVED_CUSTOM_THEMES, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { velvadorThemeDefinitionFromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) { emptyList() }
    }

    fun saveCustomTheme(theme: VelvadorThemeDefinition) {
        val list = loadSavedCustomThemes().toMutableList()
        list.removeAll { it.id == theme.id }
        // Removing by id first means re-saving an existing theme moves it to the front instead of
        // duplicating it.
        list.add(0, theme)
        val arr = JSONArray().also { a -> list.forEach { a.put(it.toJson()) } }
        prefs.edit()
            .putString(KEY_SAVED_CUSTOM_THEMES, arr.toString())
            .putString(KEY_THEME_ID, theme.id)
            .apply()
        _currentTheme.value = theme
    }

    fun deleteCustomTheme(id: String) {
        val list = loadSavedCustomThemes().toMutableList()
        list.removeAll { it.id == id }
        val arr = JSONArray().also { a -> list.forEach { a.put(it.toJson()) } }
        prefs.edit().putString(KEY_SAVED_CUSTOM_THEMES, arr.toString())
            .also { if (prefs.getString(KEY_THEME_ID, "") == id) {
                val default = getDefaultThemeForSystem()
                it.putString(KEY_THEME_ID, default.id)
                _currentTheme.value = default
            }}
            .apply()
    }

    /**
     * Advances to the next theme: customs then built-ins when the current theme is
     * saved or generated, the current variant's extended themes when it is extended,
     * otherwise built-ins then customs.
     */
    fun cycleNextTheme() {
        val current   = _currentTheme.value
        val customs   = loadSavedCustomThemes()
        // Ids starting with "paletty_" are treated as generated even when absent from the saved
        // list. In that case indexOfFirst returns -1 and cycling starts at the first custom theme.
        val isGenerated = current.id in (customs.map { it.id } ) ||
                          current.id.startsWith("paletty_")
        val all = if (isGenerated) {
            customs + VelvadorThemes.allThemes
        } else if (current.isExtended) {
            val themes100 = Velvador100ThemesRepository.getInstance(context)
                .getThemesForVariant(current.variant)
            val idx = themes100.indexOfFirst { it.id == current.id }
            // The modulo wraps the last entry to the first. For example, idx 4 in a list of 5
            // gives 5 % 5 = 0.
            setTheme(themes100[(if (idx >= 0) idx + 1 else 0) % themes100.size])
            return
        } else {
            VelvadorThemes.allThemes + customs
        }
        val idx = all.indexOfFirst { it.id == current.id }
        // The same wrap rule applies to the combined list, whose order depends on which branch
        // built it.
        setTheme(all[(if (idx >= 0) idx + 1 else 0) % all.size])
    }

    companion object {
        private const val KEY_THEME_ID = "active_theme_id"
        private const val KEY_SAVED_CUSTOM_THEMES = "saved_custom_themes"
    }
}
