/*
 * Runs the launcher's main screen under Robolectric as a user would, starting each case through
 * StartLauncher and feeding it scripted items such as "~ali", "Enter", "Super+Space", "Tap:[mic]"
 * or "Say:...". Assertions read three things: the Text strings of the Compose semantics nodes in
 * every window StartLauncher finds for the activity, the StartLauncher log, and the view model's
 * uiState. Every case feeds Escape ahead of its own items, and StartLauncher.closeAll runs after
 * each test.
 */
package org.velvador.launcher.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.WindowInsets
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.velvador.launcher.MainActivity
import org.velvador.launcher.StartLauncher
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.service.FuzzySearchEngine

/** The screen's chrome, driven from the start the way a user would: keys, typed lines and taps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenChromeJobsTest {
    /**
     * Cleanup goes through StartLauncher after every case, so each test works only with the
     * controller it launched itself.
     */
    @After fun close() = StartLauncher.closeAll()

    /**
     * Flattens the Text entries of every semantics node in every window, in tree order; nodes
     * without Text add nothing through orEmpty, and contains() on the result is an exact
     * whole-string match, not a substring match.
     */
    private fun texts(l: ActivityController<MainActivity>) =
        StartLauncher.windows(l.get()).flatMap { semanticNodes(it) }.flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Feeds a single "Tap:<text>" item and passes pause = 1000 to feed.
     */
    private fun tap(l: ActivityController<MainActivity>, text: String) = StartLauncher.feed(l, listOf("Tap:$text"), pause = 1000)

    /**
     * Escape always goes first, so each scenario's own items run after it; the controller is
     * returned for later feeds and reads.
     */
    private fun start(vararg items: String) = StartLauncher.launch().also { StartLauncher.feed(it, listOf("Escape") + items) }

    @Test
    fun typingOffersContactsAndDirectDialInlineAndEnterPicks() {
        val l = start("~ali")
        // The message joins prompt, search items, the first-run flag and the window list so a
        // failure shows why the row is missing; the expected row keeps two spaces between name and
        // number.
        assertTrue(StartLauncher.viewModel(l).uiState.value.let { "${it.promptText} ${it.searchItems} ${it.showFirstRunSetup}" } + StartLauncher.windows(l.get()) + texts(l).toString(), texts(l).contains("Alice Martin  +61 412 345 678"))
        // After Down and Enter, the log must mention +61 2 9000 1111, a number other than Alice's.
        StartLauncher.feed(l, listOf("Down", "Enter", "~5551234"))
        assertTrue(StartLauncher.log(l), StartLauncher.log(l).contains("+61 2 9000 1111"))
        // A bare digit string is offered as a "dial 5551234" row.
        assertTrue(texts(l).contains("dial 5551234"))
        StartLauncher.feed(l, listOf("Back", "~Call bob"))
        // A leading "Call" verb must still surface Bob's contact row.
        assertTrue(texts(l).toString(), texts(l).contains("Bob Chen  +61 298 765 432"))
        StartLauncher.feed(l, listOf("Back", "~Dial 0412"))
        // "Dial 0412" with a capital D is expected as a lowercase "dial 0412" row.
        assertTrue(texts(l).toString(), texts(l).contains("dial 0412"))
        val pinnedAndUsed = AppInfo("Firefox", "org.mozilla.firefox", "", usageCount = 60, isPinned = true)
        // Neither a pin nor a usage count of 60 lets an app that does not match "fzzz" into the
        // results.
        assertEquals(emptyList<AppInfo>(), FuzzySearchEngine.search("fzzz", listOf(pinnedAndUsed)))
    }

    @Test
    fun tappingAnUnfinishedSmsDraftOpensTheMessagesApp() {
        val l = start("~sms alice")
        // Tapping the SMS row for "alice", which has no message body typed, must start an
        // activity.
        tap(l, "\u2835 SMS alice")
        // Drains the started-intent queue; nextStartedActivity returns null once it is empty,
        // which ends the sequence.
        val started = generateSequence { shadowOf(l.get().application).nextStartedActivity }.toList()
        // Only the action is checked, not the recipient or any body.
        assertTrue(started.toString(), started.any { it.action == Intent.ACTION_SENDTO })
    }

    @Test
    fun heroShowsSystemFiguresAndTheChosenSubWidget() {
        val l = start(":widget cal")
        val shown = texts(l)
        // Both system figures must be present as exact strings, "100%" and "5.2/9G".
        assertTrue(shown.toString(), shown.contains("100%") && shown.contains("5.2/9G"))
        // Matched as a substring, unlike the checks above, so extra text around the event on the
        // same node is tolerated.
        assertTrue(shown.toString() + StartLauncher.log(l), shown.any { it.contains("Team standup") })
    }

    @Test
    fun ribbonSwitchesWorkspacesAndOpensLauncherAndThemes() {
        val l = start()
        val vm = StartLauncher.viewModel(l)
        tap(l, "3")
        // The workspace change is read from uiState, not from the screen.
        assertEquals(3, vm.uiState.value.activeWorkspace)
        tap(l, "App")
        // The launcher window is recognised by its exact heading text.
        assertTrue(texts(l).contains(":: APP LAUNCHER"))
    }

    @Test
    fun superSpaceLauncherSearchLaunchesAndAssignedSuperLetterLaunches() {
        val l = start("Super+Space", "~fire")
        // Captured before Enter, so the failure message shows the screen as it was when the choice
        // was made.
        val seen = texts(l).toString() + StartLauncher.windows(l.get())
        StartLauncher.feed(l, listOf("Enter"))
        assertTrue(seen + StartLauncher.log(l), StartLauncher.log(l).contains("[APP_LAUNCH] Firefox"))
        StartLauncher.feed(l, listOf("Super+Space", "~sig"))
        // These taps open the key editor for the app found by "~sig", pick X and save; the save
        // button's label reads ALT+X even though Super+X triggers the launch below.
        tap(l, "[key]")
        tap(l, "X")
        tap(l, "🚀 SAVE KEY [ALT+X]")
        // Escape closes the search before Super+X, so the Signal launch in the log comes from the
        // saved key.
        StartLauncher.feed(l, listOf("Escape", "Super+X"))
        assertTrue(StartLauncher.log(l), StartLauncher.log(l).contains("[APP_LAUNCH] Signal"))
    }

    @Test
    fun statusBarHidesAndShows() {
        val l = start(":statusbar hide")
        val bars = l.get().window.insetsController!!
        // requestedVisibleTypes reports what the window asked for; masking with statusBars()
        // isolates that bit, which is 0 once hidden.
        assertEquals(0, bars.requestedVisibleTypes and WindowInsets.Type.statusBars())
        StartLauncher.feed(l, listOf(":statusbar show"))
        // After "show", the masked value equals the statusBars() bit itself.
        assertEquals(WindowInsets.Type.statusBars(), bars.requestedVisibleTypes and WindowInsets.Type.statusBars())
    }

    /** How wide the camera notch's disc (the playing media session's vinyl) is drawn, 10 px below the top. */
    private fun discWidth(l: ActivityController<MainActivity>): Int {
        // Sized to the w411dp-h891dp qualifier; with no density qualifier, Robolectric's default
        // density maps one dp to one pixel.
        val bitmap = Bitmap.createBitmap(411, 891, Bitmap.Config.ARGB_8888)
        l.get().window.decorView.draw(Canvas(bitmap))
        // Scans row y = 10 from x = 120 to 289 and keeps each pixel that differs from the one at x
        // = 120; if none differ, first() throws and the test fails.
        val disc = (120 until 290).filter { bitmap.getPixel(it, 10) != bitmap.getPixel(120, 10) }
        // Width is the span between the outermost differing pixels: pixels 160 through 250 give
        // 90.
        return disc.last() - disc.first()
    }

    @Test
    fun notchTestPulsesTheNotchAndItSettlesBack() {
        // The command is typed but not entered yet, so the resting width is measured first.
        val l = start("~:notch test")
        val rest = discWidth(l)
        StartLauncher.feed(l, listOf("Enter"), pause = 0)
        // Eight samples 100 ms apart (about 800 ms), keeping the widest.
        val widest = (1..8).maxOf { StartLauncher.settle(100); discWidth(l) }
        StartLauncher.settle(3000)
        // The peak must exceed rest by more than 10%: a rest of 90 needs more than 99.
        assertTrue("$rest -> $widest", widest > rest * 1.1)
        // Three seconds later the width must be back within 3% of rest: 90 allows 87.3 to 92.7.
        assertEquals(rest.toFloat(), discWidth(l).toFloat(), rest * 0.03f)
    }

    @Test
    fun superSlashShowsTheKeybindingsWhileNoAppHoldsG() {
        val l = start()
        val vm = StartLauncher.viewModel(l)
        // '/' shares the G key on the device's keyboard (MainActivity.resolvePhysicalChar); the app assigned to G comes first.
        vm.removeCustomShortcut(vm.uiState.value.allApps.first { it.label == "GitHub" })
        // With GitHub's shortcut gone, Super+/ must reach the cheat sheet.
        StartLauncher.feed(l, listOf("Super+/"))
        assertTrue(texts(l).toString(), texts(l).contains("⌨ SHORTCUT CHEAT SHEET"))
    }

    @Test
    fun micAsksTheSpeechRecognizerAndTheWordsGoToTheAgent() {
        val l = start("Tap:[mic]", "Say:what is my battery")
        // The log must show the spoken words recorded as voice input, immediately followed by a
        // "?" user query with the same words.
        assertTrue(StartLauncher.log(l), StartLauncher.log(l).contains("voice: what is my battery\n[USER] ? what is my battery"))
        // Only the start of the agent's battery answer is checked, not the figure.
        assertTrue(StartLauncher.log(l), StartLauncher.log(l).contains("[AGENT] Battery: "))
    }
}
