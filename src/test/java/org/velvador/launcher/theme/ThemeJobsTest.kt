/*
 * Checks theme handling against the Robolectric application: the active theme id, the bundled
 * catalogue, fallbacks for unknown ids and bad JSON, Paletty palettes fetched online or from the
 * bundled set, custom themes, and icon packs. A change counts as persisted only when a second
 * ThemeConfigManager built on the same context reads it back from its currentTheme. The network
 * tests either start StubServer first or pass an OkHttpClient whose DNS lookup always fails, so
 * the repository has to take its offline path.
 */
package org.velvador.launcher.theme

import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.Color
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.velvador.launcher.stubs.DeviceStandIns
import org.velvador.launcher.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ThemeJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun themeIsSelectedCycledAndKeptAcrossRestart() {
        val manager = ThemeConfigManager(context)
        assertEquals("100-nes", manager.currentTheme.value.id)
        manager.cycleNextTheme() // extended theme: next in the catalogue's dark variant
        // A new manager reading 100-amber-terminal shows the step was saved; that id follows
        // 100-nes in the dark list checked in catalogueLoadsFromAssets.
        assertEquals("100-amber-terminal", ThemeConfigManager(context).currentTheme.value.id)
        manager.setTheme(VelvadorThemes.getById("nord", context))
        manager.cycleNextTheme() // built-in: next in allThemes
        assertEquals("oled-matrix", ThemeConfigManager(context).currentTheme.value.id)
    }

    @Test
    fun catalogueLoadsFromAssets() {
        val repo = Velvador100ThemesRepository.getInstance(context)
        assertEquals(listOf("100-nes", "100-amber-terminal", "100-paper"), repo.getThemesForVariant("dark").map { it.id })
        // The mixed-case id still resolves, otherwise the !! would throw NullPointerException.
        val day = repo.getById("100-NES-day")!!
        assertEquals("day", day.variant)
        assertTrue(day.isExtended)
        assertEquals(Color(0xFFE8E6E1), day.colors.background)
        // #2 picks 100-amber-terminal, the second entry of the dark list above.
        assertEquals("100-amber-terminal", repo.findTheme("#2")!!.id)
    }

    @Test
    fun unknownThemeIdFallsBackToTheSystemModeTheme() {
        assertNull(Velvador100ThemesRepository.getInstance(context).getById("100-nope"))
        assertEquals("gruvbox-light", VelvadorThemes.getById("nope", context).id)
        // commit() writes synchronously, so the manager built two lines down reads the unknown id;
        // the file and key names must match the ones the manager reads.
        context.getSharedPreferences("velvador_prefs", Context.MODE_PRIVATE).edit().putString("active_theme_id", "nope").commit()
        RuntimeEnvironment.setQualifiers("+night")
        // With night qualifiers the same unknown id resolves to vantablack instead of
        // gruvbox-light.
        assertEquals("vantablack", ThemeConfigManager(context).currentTheme.value.id)
    }

    @Test
    fun randomPaletteIsFetchedFromPaletty() = runBlocking {
        StubServer.start()
        val theme = PalettyThemeRepository(context).fetchRandomPalette()
        assertTrue(theme.author, theme.author in setOf("kiln", "reef", "inkwell", "fern", "vesper")) // the stand-in's authors
        assertTrue(theme.id.startsWith("paletty_"))
    }

    @Test
    fun randomPaletteFallsBackToBundledCatalogWhenHostFails() = runBlocking {
        // Every host lookup throws UnknownHostException, so each request fails before it connects.
        val offline = OkHttpClient.Builder().dns(object : Dns { override fun lookup(hostname: String) = throw UnknownHostException(hostname) }).build()
        val theme = PalettyThemeRepository(context, offline).fetchRandomPalette()
        assertTrue(theme.id, theme.id in setOf("paletty_ember", "paletty_glacier"))
    }

    @Test
    fun badPaletteJsonFallsBackToDefaults() {
        // Both colour strings are invalid hex, so background and primary take the defaults
        // asserted below; is_dark false gives the day variant, and the id gains the paletty_
        // prefix.
        val parsed = parsePalettyColorJson(JSONObject("""{"id":"x","is_dark":false,"colors":{"core.background":"#GGHHII","ansi.normal.4":"#12345"}}"""))
        assertEquals("paletty_x", parsed.id)
        assertEquals("day", parsed.variant)
        assertEquals(Color(0xFFF5F5F5), parsed.colors.background)
        assertEquals(Color(0xFF349BF0), parsed.colors.primary)
        val saved = velvadorThemeDefinitionFromJson(JSONObject("""{"id":"c","name":"C","colors":{"primary":"#10FFFFFF"}}"""))
        assertEquals(Color(0xFFCBA6F7), saved.colors.primary) // nearly transparent
        try {
            // A definition without an id must throw JSONException; the AssertionError on the next
            // line is not caught by that catch, so it fails the test if parsing succeeds.
            velvadorThemeDefinitionFromJson(JSONObject("""{"name":"no id"}"""))
            throw AssertionError("id is required")
        } catch (expected: JSONException) {}
    }

    @Test
    fun savedCustomThemeRoundTripsAndWinsAtStart() {
        val custom = PalettyThemeFallback.copy(id = "paletty_mine")
        ThemeConfigManager(context).saveCustomTheme(custom)
        val restarted = ThemeConfigManager(context)
        // Saving also makes the custom theme active, and the whole definition comes back equal
        // after a restart.
        assertEquals(custom, restarted.currentTheme.value)
        restarted.deleteCustomTheme("paletty_mine")
        // Once the custom theme is deleted, the next start falls back to the default 100-nes.
        assertEquals("100-nes", ThemeConfigManager(context).currentTheme.value.id)
    }

    @Test
    fun iconPacksAreListedAndAppfilterLoads() {
        DeviceStandIns.seed(context) // the device's icon pack: stubs/data/appfilter.xml
        val pack = "org.velvador.stubs.iconpack"
        val manager = IconPackManager.getInstance(context)
        assertEquals(listOf(pack), manager.getInstalledIconPacks().map { it.packageName })
        manager.loadIconPack(pack)
        assertTrue(manager.isIconPackActive)
        // Scale and iconBacks come from the pack's appfilter loaded just above.
        assertEquals(0.6f, manager.fallbackConfig.scale)
        assertEquals(listOf("iconback"), manager.fallbackConfig.iconBacks)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun fallbackIconIsGeneratedWithoutPackResources() {
        // NATIVE graphics mode lets the bitmap hold real pixels for getPixel and isBitmapBlank.
        val icon = IconFallbackGenerator.generateFallbackSync(context, ColorDrawable(0xFF3366CC.toInt()), "com.a", "com.example.iconpack",
            null, IconPackFallbackConfig(iconBacks = listOf("back")), themeColor = 0xFF00FF66.toInt())
        assertEquals(192, icon.width)
        assertFalse(IconFallbackGenerator.isBitmapBlank(icon))
        // The centre of a 192-pixel icon is (96, 96), and it keeps the source drawable's colour
        // rather than themeColor.
        assertEquals(0xFF3366CC.toInt(), icon.getPixel(96, 96))
    }
}
