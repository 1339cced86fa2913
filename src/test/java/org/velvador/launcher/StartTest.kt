/*
 * Drives the whole launcher under Robolectric. StartLauncher.launch starts it, and feed sends key
 * names and typed lines in order. The tests then read the view model's uiState, the text log and
 * the window's view tree. Each test launches its own instance, and the @After hook closes all of
 * them.
 */
package org.velvador.launcher

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Runs after every test, whether it passed or failed, so no launched instance carries over
     * into the next test.
     */
    @After fun close() = StartLauncher.closeAll()

    /**
     * Depth-first walk that collects every ComposeView under v. A ComposeView is itself a
     * ViewGroup, so its children are searched as well and nested ones are found.
     */
    private fun composeViews(v: View): List<View> =
        (if (v is ComposeView) listOf(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeViews(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun startComposesTheScreenAndAnswersATypedCommand() {
        // Escape closes the first-run wizard; the typed line goes through MainActivity's key dispatcher.
        val launcher = StartLauncher.launch()
        StartLauncher.feed(launcher, listOf("Escape", ":clock braille"))
        val screen = composeViews(launcher.get().window.decorView)
        // A ComposeView with nonzero width and at least one child shows the screen was both laid
        // out and composed, not merely attached.
        assertTrue(screen.any { it.width > 0 && (it as ViewGroup).childCount > 0 })
        assertEquals(1, StartLauncher.viewModel(launcher).uiState.value.activeWorkspace)
        // The log is passed as the failure message, so a miss prints what the launcher actually
        // wrote.
        assertTrue(StartLauncher.log(launcher), StartLauncher.log(launcher).contains("Clock style: Braille"))
    }

    @Test
    fun homeClosesTheLauncherAndBackClearsThePrompt() {
        val launcher = StartLauncher.launch()
        val state = StartLauncher.viewModel(launcher).uiState
        StartLauncher.feed(launcher, listOf("Escape", "Super+Space"))
        assertTrue(state.value.showAppLauncher)
        StartLauncher.feed(launcher, listOf("Home", "~hello"))
        assertFalse(state.value.showAppLauncher)
        assertEquals("hello", state.value.promptText)
        // The first Back leaves the focused prompt field (Compose takes it), the second reaches MainActivity.
        StartLauncher.feed(launcher, listOf("Back"))
        assertEquals("hello", state.value.promptText)
        StartLauncher.feed(launcher, listOf("Back"))
        assertEquals("", state.value.promptText)
    }

    @Test
    fun pinShortcutRequestLandsOnWorkspaceOne() {
        val launcher = StartLauncher.launch()
        // Super+3 is fed before the pin request. Even so, workspace 1 is expected to be active
        // afterwards and to be named as the target in the log.
        StartLauncher.feed(launcher, listOf("Escape", "Super+3", "Pin:Docs"))
        assertEquals(1, StartLauncher.viewModel(launcher).uiState.value.activeWorkspace)
        assertTrue(StartLauncher.log(launcher), StartLauncher.log(launcher).contains("Pinned PWA / Shortcut to Workspace 1: Docs"))
    }
}
