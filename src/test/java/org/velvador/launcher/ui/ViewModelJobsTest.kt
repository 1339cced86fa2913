/*
 * Drives LauncherViewModel directly, with no activity, over seeded data: each case types prompt
 * commands or calls view model methods, then reads uiState. settle() alternates main-looper idling
 * with short real sleeps for up to 15 seconds, so work finishing on other threads can post back
 * before a check; on timeout it fails with the last five terminal messages. Outcomes are checked
 * on settings and state fields, or by looking for a text fragment in the terminal log.
 */
package org.velvador.launcher.ui

import android.app.Application
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.velvador.launcher.model.ClockStyle
import org.velvador.launcher.stubs.DeviceStandIns
import org.velvador.launcher.theme.Velvador100ThemesRepository
import org.velvador.launcher.theme.VelvadorThemes

@RunWith(RobolectricTestRunner::class)
class ViewModelJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var vm: LauncherViewModel

    @Before
    fun start() {
        DeviceStandIns.seed(app)
        // Built by hand with the Application, so no ViewModelProvider caching is involved.
        vm = LauncherViewModel(app)
        settle { vm.uiState.value.allApps.isNotEmpty() }
    }

    /** Runs the main looper (and lets IO work finish) until [done] holds. */
    private fun settle(done: () -> Boolean = { true }) {
        // A wall-clock deadline, because idling the looper does not advance work on other threads.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // idle() runs only tasks due at the current looper time; delayed posts wait.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        // On timeout the message carries the last five terminal lines.
        fail("state not reached: ${vm.uiState.value.terminalMessages.map { it.text }.takeLast(5)}")
    }

    private fun type(text: String) {
        vm.onPromptChange(text)
        vm.onPromptSubmit()
        // With the default condition this returns after a single idle.
        settle()
    }

    private val state get() = vm.uiState.value
    /**
     * True if any terminal message contains the fragment.
     */
    private fun logged(part: String) = state.terminalMessages.any { it.text.contains(part) }
    private fun app(label: String) = state.allApps.first { it.label == label }
    private fun labels(apps: List<org.velvador.launcher.model.AppInfo>) = apps.map { it.label }

    @Test
    fun themeCommandsSwitchTheThemeAndAnUnknownNameOpensTheHub() {
        type(":theme dark")
        // "dark" resolves to Vantablack; the switch is awaited because it may complete later.
        settle { state.currentTheme.id == VelvadorThemes.vantablack.id }
        assertTrue(logged("Theme switched to Vantablack"))

        type(":theme no-such-theme")
        assertTrue(logged("Theme not found: 'no-such-theme'"))
        // An unknown name opens the picker on tab 1 as well as logging the miss.
        assertTrue(state.showThemePicker)
        assertEquals(1, state.themePickerInitialTab)
    }

    @Test
    fun settingCommandsChangeSettingsAndBadNumbersAreRefused() {
        type(":clock braille")
        assertEquals(ClockStyle.BRAILLE, state.userSettings.clockStyle)
        type(":statusbar show")
        assertFalse(state.userSettings.hideSystemStatusBar)
        val fahrenheit = state.userSettings.useFahrenheit
        type(":weather unit")
        // A bare ":weather unit" flips the current setting.
        assertEquals(!fahrenheit, state.userSettings.useFahrenheit)
        // Run twice because ":weather f" sets Fahrenheit instead of toggling it.
        repeat(2) { type(":weather f"); assertTrue(state.userSettings.useFahrenheit) }
        type(":carousel cols 9")
        // A column count of 9 is clamped to 5.
        assertEquals(5, state.userSettings.rolodexColumns)
        type(":notch x wide")
        // "wide" is not a number, so the offset is refused with a log line.
        assertTrue(logged("Invalid X offset number"))
    }

    @Test
    fun chatCommandsOpenMinimiseAndCloseTheTray() {
        type(":chat")
        assertTrue(state.isAiConversationOpen)
        type(":min")
        assertTrue(state.isAiConversationMinimized)
        type(":close")
        assertFalse(state.isAiConversationOpen)
    }

    @Test
    fun typedAppNameLaunchesItAndDialCommandDials() {
        type("firef")
        // A label prefix launches the app; the log names the label and the package.
        assertTrue(logged("Firefox [org.mozilla.firefox]"))
        // The prompt is cleared after launching.
        assertEquals("", state.promptText)
        type("dial 0412 345 678")
        assertTrue(logged("dial: 0412 345 678"))
        type("dial")
        // "dial" without a number prints its usage.
        assertTrue(logged("Usage: dial <phone number>"))
    }

    @Test
    fun workspaceCommandsRemoveAndRestoreAppsAndBareWsPrintsHelp() {
        type(":ws")
        assertTrue(logged("Workspace commands:"))
        vm.switchWorkspace(2)
        // In the seeded data, workspace 2 holds Termux.
        assertTrue("Termux" in labels(state.currentWorkspaceApps))
        type(":ws remove termux")
        assertFalse("Termux" in labels(state.currentWorkspaceApps))
        type(":ws restore termux")
        assertTrue("Termux" in labels(state.currentWorkspaceApps))
        type(":ws remove nothing-like-this")
        // An unmatched name is reported rather than ignored.
        assertTrue(logged("App not found: nothing-like-this"))
    }

    @Test
    fun workspacesHoldTheirAppsAndHomeClosesOverlaysBeforeCycling() {
        vm.switchWorkspace(3)
        assertTrue("Signal" in labels(state.currentWorkspaceApps))
        assertFalse("Termux" in labels(state.currentWorkspaceApps))
        vm.switchWorkspace(1)
        // Workspace 1 holds only pinned apps.
        assertTrue(state.currentWorkspaceApps.all { it.isPinned })

        vm.handleHomeButton()
        // While the first-run wizard is open, Home changes nothing.
        assertEquals("the first-run wizard stays open", 1, state.activeWorkspace)
        vm.dismissFirstRunSetup()
        // Lets the dismissal settle and puts the last Home press well over 200 ms in the past.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        vm.onPromptChange("abc")
        vm.handleHomeButton()
        assertEquals("", state.promptText)
        // With text in the prompt, Home only clears it and stays on workspace 1.
        assertEquals(1, state.activeWorkspace)

        vm.handleHomeButton()
        assertEquals(2, state.activeWorkspace)
        vm.handleHomeButton()
        // A second press within 200 ms of the last one is ignored.
        assertEquals("presses within 200 ms are ignored", 2, state.activeWorkspace)
        // With 250 ms gaps Home steps 3, 4, 5, then wraps back to 1, so there are five workspaces.
        for (expected in listOf(3, 4, 5, 1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            vm.handleHomeButton()
            assertEquals(expected, state.activeWorkspace)
        }
    }

    @Test
    fun pinningAndRemovingFromFavouritesUpdatesTheDock() {
        val spotify = app("Spotify")
        assertFalse(spotify.isPinned)
        vm.toggleFavoriteApp(spotify)
        // Re-read through app() after each change, because the updated entry is what state holds.
        assertTrue(app("Spotify").isPinned)
        assertTrue("Spotify" in labels(state.pinnedApps))

        vm.removeAppFromWorkspace(1, app("Spotify"))
        // Removing an app from workspace 1 also unpins it and takes it off the dock.
        assertFalse(app("Spotify").isPinned)
        assertFalse("Spotify" in labels(state.pinnedApps))
        vm.restoreAppToWorkspace(1, app("Spotify"))
        assertTrue("Spotify" in labels(state.currentWorkspaceApps))
    }

    @Test
    fun likedArticleRisesAndDislikedSourceDisappears() {
        vm.loadNewsArticles("curated_mix", forceRefresh = true)
        // More than two articles are needed so that a source other than the liked article's
        // remains to dislike.
        settle { !state.isNewsLoading && state.newsArticles.size > 2 }
        val articles = state.newsArticles
        val last = articles.last()
        vm.toggleLikeArticle(last)
        // Liking the last article moves it to the top.
        assertEquals(last.id, state.newsArticles.first().id)
        assertTrue(state.newsArticles.first().isLiked)

        // A source other than the liked article's is chosen, so the liked article survives the
        // dislike.
        val other = state.newsArticles.first { it.sourceName != last.sourceName }
        vm.dislikeArticle(other)
        // Disliking drops every article from that source.
        assertTrue(state.newsArticles.none { it.sourceName == other.sourceName })
        assertEquals(last.id, state.newsArticles.first().id)
    }

    @Test
    fun themesSelectCycleAndAPalettePreviewIsSavedOrCancelled() {
        val themes = VelvadorThemes.allThemes
        vm.selectTheme(themes[0], applyWallpaper = false)
        settle { state.currentTheme.id == themes[0].id }
        vm.cycleTheme()
        // cycleTheme steps from index 0 to index 1.
        settle { state.currentTheme.id == themes[1].id }

        vm.fetchRandomPalettyTheme(dismissModal = false)
        settle { state.previewingPalettyTheme != null && !state.isRollingPaletty }
        val preview = state.previewingPalettyTheme!!
        // A rolled palette is applied at once as a preview.
        assertEquals(preview.id, state.currentTheme.id)
        vm.cancelPreviewTheme()
        assertNull(state.previewingPalettyTheme)
        // Cancelling restores the theme that was current before the preview.
        assertEquals(themes[1].id, state.currentTheme.id)

        vm.fetchRandomPalettyTheme(dismissModal = false)
        settle { state.previewingPalettyTheme != null && !state.isRollingPaletty }
        val kept = state.previewingPalettyTheme!!
        vm.savePreviewingTheme()
        assertNull(state.previewingPalettyTheme)
        // Saving ends the preview and keeps the theme among the saved custom themes.
        assertNotNull(state.savedCustomThemes.find { it.id == kept.id })

        // Looked up by id; !! fails if the repository lacks it.
        val dayHighContrast = Velvador100ThemesRepository.getInstance(app).getById("100-nes-day-high-contrast")!!
        vm.selectTheme(dayHighContrast, applyWallpaper = true)
        // Selecting with applyWallpaper = true logs a scaled home wallpaper.
        settle { logged("Home wallpaper scaled & set") }
        vm.applyThemeWallpaper(dayHighContrast)
        // Applying the wallpaper directly logs a line beginning "Home wallpaper set [".
        settle { logged("Home wallpaper set [") }
    }
}
