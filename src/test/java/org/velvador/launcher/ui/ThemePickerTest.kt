/*
 * Tests the theme picker dialog and two settings, the wallpaper scale mode and the icon pack, with
 * MainActivity running and the first-run wizard dismissed. Each case sends commands through the
 * view model's prompt (change, then submit) and gives the main looper a second. Results are read
 * from uiState, from the latest dialog's semantics after it has been drawn, or from settings
 * reloaded by a new SettingsRepository.
 */
package org.velvador.launcher.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.velvador.launcher.MainActivity
import org.velvador.launcher.model.SettingsRepository
import org.velvador.launcher.model.WallpaperScaleMode
import org.velvador.launcher.stubs.DeviceStandIns
import org.velvador.launcher.theme.VelvadorThemes

/** The theme picker as the prompt opens it, and the wallpaper scale and icon pack it sets. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemePickerTest {
    /**
     * A getter, so it returns the Application of whichever test is running.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var launcher: ActivityController<MainActivity>
    private lateinit var vm: LauncherViewModel

    @Before
    fun start() {
        resetComposeUiDispatcher()
        // Seeding happens before the activity is built, so the activity's loading sees the seeded
        // data.
        DeviceStandIns.seed(context)
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        vm = ViewModelProvider(launcher.get())[LauncherViewModel::class.java]
        // The wizard is dismissed so the cases deal only with the picker dialog.
        vm.dismissFirstRunSetup()
        // Polls until the current workspace shows apps.
        until("apps loaded") { vm.uiState.value.currentWorkspaceApps.isNotEmpty() }
    }

    @After
    fun stop() {
        launcher.pause().stop().destroy()
    }

    /**
     * Advances the main looper by one second of its own clock; posts due within that second run.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun prompt(text: String) {
        vm.onPromptChange(text)
        vm.onPromptSubmit()
        settle()
    }

    /** Settings as a new start would load them (from the view model's own application). */
    private fun saved() = SettingsRepository(vm.getApplication()).loadSettings()

    private fun until(what: String, done: () -> Boolean) {
        // Checks before each round; 150 rounds of 100 ms looper time and 20 ms real sleep, then
        // fails with the name.
        repeat(150) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        fail(what)
    }

    /** The texts the picker's window shows, after drawing it as a display would (Robolectric never draws). */
    private fun pickerTexts(): List<String> {
        val window = ShadowDialog.getLatestDialog().window!!.decorView
        // Three draw-and-settle rounds, so work started by one draw finishes before the next draw
        // and the final read.
        repeat(3) { window.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))); settle() }
        return semanticNodes(window).map { it.text() }
    }

    @Test
    fun themeCommandsOpenThePickerAtTheirTab() {
        // The row's index doubles as the expected themePickerInitialTab: ":theme" opens tab 0,
        // ":themes" tab 1 and ":theme wallpaper" tab 2, so reordering the rows changes the
        // expectations.
        val rows = listOf(
            ":theme" to VelvadorThemes.allThemes.first().name,
            ":themes" to "[WALL]",
            ":theme wallpaper" to "Solid Pitch Black"
        )
        for ((tab, pair) in rows.withIndex()) {
            val (command, row) = pair
            prompt(command)
            assertEquals(command, tab, vm.uiState.value.themePickerInitialTab)
            assertTrue(command, ShadowDialog.getLatestDialog().isShowing)
            val texts = pickerTexts()
            // A substring match against each text the picker shows.
            assertTrue("$command: $texts", texts.any { row in it })
            vm.dismissThemePicker()
            settle()
            // The same dialog must be hidden before the next command opens a picker again.
            assertFalse(command, ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun wallpaperScaleSwitchesBetweenFitAndFill() {
        prompt(":wall fit")
        // Read from storage, so the value has been persisted and not only held in uiState.
        assertEquals(WallpaperScaleMode.FIT, saved().wallpaperScaleMode)
        prompt(":wall toggle")
        // Toggling from FIT gives FILL.
        assertEquals(WallpaperScaleMode.FILL, saved().wallpaperScaleMode)
    }

    @Test
    fun iconPackSelectionIsSaved() {
        vm.setIconPack("org.example.iconpack")
        settle()
        // Only the stored package name is checked.
        assertEquals("org.example.iconpack", saved().selectedIconPack)
    }

    /** Taps the picker row whose text contains [text], as a finger would. */
    private fun tapRow(text: String) {
        pickerTexts()
        val row = semanticNodes(ShadowDialog.getLatestDialog().window!!.decorView)
            .first { text in it.text() && SemanticsActions.OnClick in it.config }
        row.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    @Test
    fun tappingAThemeRowAppliesItAndClosesThePicker() {
        val theme = VelvadorThemes.allThemes[1]
        prompt(":theme")
        tapRow(theme.name)
        assertEquals(theme.id, vm.uiState.value.currentTheme.id)
        // One tap both applies the theme and closes the picker.
        assertFalse(vm.uiState.value.showThemePicker)
    }

    @Test
    fun tappingTheSolidBlackCardSetsTheWallpaper() {
        prompt(":theme wallpaper")
        tapRow("Solid Pitch Black")
        // Polled, since the confirmation may come after the tap's one-second settle.
        until("solid wallpaper") { vm.uiState.value.terminalMessages.any { it.text == "Solid wallpaper applied: Solid Black" } }
    }
}
