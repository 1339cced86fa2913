/*
 * Tests the first-run setup wizard in two ways: by starting MainActivity, whose view model decides
 * whether the wizard shows, and by composing FirstRunSetupModal on its own in a bare
 * ComponentActivity with callbacks that record saves and dismissals. ComposeDriver finds the
 * Compose root inside the latest dialog's window, walks its semantics tree, and reads texts or
 * invokes SetText and OnClick, idling the main looper after each action. Each case first resets
 * Compose's UI dispatcher and the cached view model factory, and every MainActivity it started is
 * torn down afterwards. The last case calls fetchModelsNow directly with a hand-written lister.
 */
package org.velvador.launcher.ui

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.velvador.launcher.MainActivity
import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.model.CarouselStyle
import org.velvador.launcher.model.ClockSubWidget
import org.velvador.launcher.model.SuperKeyOption
import org.velvador.launcher.model.UserSettings
import org.velvador.launcher.stubs.StubServer

/** Drives composed windows through their semantics: the texts they show and the clicks they offer. */
internal object ComposeDriver {
    // Compose's snapshot observer runs on the looper of the JVM's first test, so writes are announced here.
    fun idle() = repeat(5) {
        // Five rounds of apply notifications plus 50 ms of looper time; repeating lets state
        // written during one recomposition be applied and recomposed in the next round.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** AndroidViewModelFactory keeps the JVM's first Application, so a later test's view model would read its settings. */
    fun freshViewModels() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

    /** Idles with real time in between (network, delay()) until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Up to 200 tries, each giving 250 ms of looper time (five idle rounds) and 25 ms of real
        // sleep; an exception thrown by done counts as not yet.
        repeat(200) { idle(); if (runCatching(done).getOrDefault(false)) return; Thread.sleep(25) }
        // The timeout message lists the latest dialog's texts, or null if reading them fails too.
        error("timed out waiting for $what: ${runCatching { texts() }.getOrNull()}")
    }

    /**
     * Depth-first search for the first ViewRootForTest; with no dialog shown, the default argument
     * fails before searching, and finding no root fails at the !!.
     */
    fun root(view: View = ShadowDialog.getLatestDialog().window!!.decorView): ViewRootForTest {
        fun find(v: View): ViewRootForTest? = (v as? ViewRootForTest)
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(view)!!
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(root: ViewRootForTest): List<SemanticsNode> {
        // Measure and layout first so the semantics tree matches the latest composition.
        root.measureAndLayoutForTest()
        // Pre-order walk: a node comes before its children, which is the order nth counts in.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return all(root.semanticsOwner.rootSemanticsNode)
    }

    /**
     * A node can carry several Text entries; all of them are returned.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(root: ViewRootForTest = root()) = nodes(root).flatMap { it.texts() }

    /** Replaces the text of the field that shows [current], as typing would. */
    fun type(current: String, text: String, root: ViewRootForTest = root(), nth: Int = 0) {
        // Matches the field's EditableText exactly; nth picks among fields showing the same text,
        // and an nth beyond them throws.
        val field = nodes(root).filter { it.config.getOrNull(SemanticsProperties.EditableText)?.text == current }[nth]
        // SetText replaces the whole value rather than appending.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    fun click(text: String, root: ViewRootForTest = root(), nth: Int = 0) {
        // Any node whose Text list holds the exact string qualifies, clickable or not; when none
        // does, the error lists what the screen shows.
        val node = nodes(root).filter { text in it.texts() }.getOrNull(nth) ?: error("no '$text' in ${texts(root)}")
        // Reading OnClick throws when the matched node has no click action, so nth must land on a
        // clickable node.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class SetupWizardTest {
    /**
     * Every MainActivity controller built by start(), kept so close() can destroy them all.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before fun fresh() {
        resetComposeUiDispatcher()
        // Clearing the factory lets this test's first view model bind to this test's Application.
        ComposeDriver.freshViewModels()
    }

    /**
     * setup() takes the activity through create, start and resume before it is recorded.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }

    // A started app would keep saving into the next test's settings, and a post left on the looper when a test
    // ends is dropped while Compose's main dispatcher waits for it for good.
    @After fun close() {
        started.forEach { it.pause().stop().destroy() }
        // The idle delivers posts queued by the teardown itself.
        ComposeDriver.idle()
    }

    /**
     * Shows the modal alone with no app list; onSave and onDismiss let a case capture what the
     * wizard returns without a view model.
     */
    private fun compose(settings: UserSettings, initialStep: Int = 1, onDismiss: () -> Unit = {}, onSave: (UserSettings) -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            FirstRunSetupModal(settings, emptyList(), initialStep = initialStep, onDismiss = onDismiss, onSave = onSave)
        }
        // Idles once so the first composition has run before the case reads texts.
        ComposeDriver.idle()
    }

    @Test
    fun firstStartOpensTheWizardAndFinishIsKeptAfterRestart() {
        StubServer.start()
        val first = start()
        ComposeDriver.idle()
        // Five steps, because the default qualifiers have no hardware keyboard.
        assertTrue(":: SETUP [STEP 1/5]" in ComposeDriver.texts())
        // Tab labels join the number and the name with a non-breaking space, so the exact string
        // must contain one.
        ComposeDriver.click("4.\u00A0Widget")
        ComposeDriver.click("[NEWS] News Ticker")
        ComposeDriver.click("5.\u00A0About")
        ComposeDriver.click("FINISH")
        first.pause().stop().destroy()
        // Forgotten here, so close() does not destroy it a second time.
        started.clear()
        // A fresh activity gets a fresh view model, which reads the settings that FINISH stored.
        val restarted = ViewModelProvider(start().get())[LauncherViewModel::class.java].uiState.value
        assertFalse(restarted.showFirstRunSetup)
        assertTrue(restarted.userSettings.isFirstRunDone)
        assertEquals(ClockSubWidget.NEWS, restarted.userSettings.clockSubWidget)
    }

    @Test
    fun aiStepListsTheModelsOfTheConfiguredEndpoint() {
        StubServer.start()
        val vm = ViewModelProvider(start().get())[LauncherViewModel::class.java]
        ComposeDriver.idle()
        ComposeDriver.click("2.\u00A0AI")
        ComposeDriver.click(AiModelProvider.OLLAMA.label)
        // Choosing Ollama fills the endpoint field with its default; typing over it points the
        // model fetch at the stub server.
        ComposeDriver.type(AiModelProvider.OLLAMA.defaultEndpoint, StubServer.LOCAL)
        // The fetch goes over the network, so waitFor gives it real time; five models are
        // expected.
        ComposeDriver.waitFor("the model list") { "\u2836 AVAILABLE MODELS (5)" in ComposeDriver.texts() }
        ComposeDriver.click("qwen2.5-coder:3b")
        ComposeDriver.click("5.\u00A0About")
        ComposeDriver.click("FINISH")
        // The view model of the running activity holds the chosen endpoint and model once FINISH
        // has saved.
        with(vm.uiState.value.userSettings) {
            assertEquals(StubServer.LOCAL, aiEndpoint)
            assertEquals("qwen2.5-coder:3b", aiModel)
        }
    }

    @Test
    fun permissionCardsAskTheSystemForTheirGrant() {
        val activity = start().get()
        ComposeDriver.idle()
        ComposeDriver.click("Grant Contacts")
        // Robolectric records the latest permission request; each card asks for exactly one
        // permission.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        ComposeDriver.click("Grant Calendar")
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    @Config(qualifiers = "+qwerty")
    fun aHardwareKeyboardAddsTheSuperKeyStep() {
        val saves = mutableListOf<UserSettings>()
        // Every save is appended, so the last entry is what FINISH produced.
        compose(UserSettings()) { saves += it }
        assertTrue(":: SETUP [STEP 1/6]" in ComposeDriver.texts())
        ComposeDriver.click("2.\u00A0Key")
        ComposeDriver.click(SuperKeyOption.SYM.label)
        ComposeDriver.click("6.\u00A0About")
        ComposeDriver.click("FINISH")
        assertEquals(SuperKeyOption.SYM, saves.last().superKey)
    }

    @Test
    fun withoutKeyboardTheKeyStepIsSkippedAndTabsRenumber() {
        // Without a keyboard, step 2 is the AI step and the header counts five steps.
        compose(UserSettings(), initialStep = 2) {}
        val texts = ComposeDriver.texts()
        assertTrue(":: SETUP [STEP 2/5]" in texts)
        assertTrue("Choose AI Agent Provider:" in texts)
    }

    @Test
    fun finishTrimsAndMarksDoneWhileClosingOnlySaves() {
        val saves = mutableListOf<UserSettings>()
        var dismissed = false
        // Spaces around the city test the trimming on finish.
        compose(UserSettings(weatherCity = " Oslo ", clockSubWidget = ClockSubWidget.NEWS), onDismiss = { dismissed = true }) { saves += it }
        // Closing calls onDismiss and saves once, without marking setup done.
        ComposeDriver.click("[\u2715]")
        assertTrue(dismissed)
        assertFalse(saves.single().isFirstRunDone)
        ComposeDriver.click("3.\u00A0Layout")
        ComposeDriver.click("App Carousel Style")
        // The option's text is built from the style's own label and shortDesc.
        ComposeDriver.click("\u25CB ${CarouselStyle.HORIZONTAL.label} - ${CarouselStyle.HORIZONTAL.shortDesc}")
        ComposeDriver.click("5.\u00A0About")
        ComposeDriver.click("FINISH")
        with(saves.last()) {
            assertTrue(isFirstRunDone)
            assertEquals(CarouselStyle.HORIZONTAL, carouselStyle)
            assertEquals("Oslo", weatherCity)
            // The surf report is expected off after finishing with NEWS as the sub-widget.
            assertFalse(showSurfReport)
        }
    }

    @Test
    fun modelFetchNeedsAPlausibleCredentialAndSnapsOnlyADefaultOrBlankModel() {
        // The states fetchModelsNow writes: the model list, the error message and the fetching
        // flag; asked records every "endpoint|key" the lister receives.
        val models = mutableStateOf(listOf("old"))
        val error = mutableStateOf<String?>(null)
        val fetching = mutableStateOf(false)
        val asked = mutableListOf<String>()
        var chosen = "keep"
        val list: suspend (AiModelProvider, String, String) -> Result<List<String>> = { _, e, k -> asked += "$e|$k"; Result.success(listOf("a", "b")) }
        fun fetch(key: String, endpoint: String, provider: AiModelProvider, model: String, lister: suspend (AiModelProvider, String, String) -> Result<List<String>> = list) =
            suspend { fetchModelsNow(key, endpoint, provider, lister, models, error, fetching, model) { chosen = it } }
                .startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
        fetch("", "ftp://x", AiModelProvider.OLLAMA, "")
        fetch("short", "", AiModelProvider.OPENAI, "")
        // Neither call reaches the lister: an ftp endpoint with an empty key, and the key "short"
        // with a blank endpoint, are both refused.
        assertTrue(asked.isEmpty())
        // A refused fetch still clears the old list.
        assertEquals(emptyList<String>(), models.value)
        fetch(" sk-12345678 ", " http://h ", AiModelProvider.OPENAI, "mine")
        // Key and endpoint reach the lister trimmed.
        assertEquals(listOf("http://h|sk-12345678"), asked)
        // A model the user chose, "mine", is not replaced by a fetched one.
        assertEquals("keep", chosen)
        fetch("sk-12345678", "", AiModelProvider.OPENAI, AiModelProvider.OPENAI.defaultModel)
        // When the current model is the provider's default, it snaps to the first fetched model.
        assertEquals("a", chosen)
        fetch("sk-12345678", "", AiModelProvider.OPENAI, "") { _, _, _ -> Result.failure(RuntimeException()) }
        assertEquals(emptyList<String>(), models.value)
        assertEquals("Failed to fetch models", error.value)
        // A failing lister leaves an empty list and a fixed error message, and clears the fetching
        // flag.
        assertFalse(fetching.value)
    }
}
