/*
 * Runs MainActivity on a tall screen with its news workspace, whose feeds StubServer answers. The
 * tests check like and hide reranking, opening the centred article through carousel commands,
 * switching feeds in the picker, and the picker dialog on its own. Each test starts from a reset
 * Compose dispatcher and fresh view models, waits on text read through ComposeDriver, and closes
 * the activity afterwards. A started article shows up as an ACTION_VIEW intent in the shadow
 * application's queue, read with nextStartedActivity.
 */
package org.velvador.launcher.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.velvador.launcher.MainActivity
import org.velvador.launcher.model.CuratedTechFeeds
import org.velvador.launcher.model.NewsFeed
import org.velvador.launcher.model.SettingsRepository
import org.velvador.launcher.model.UserSettings
import org.velvador.launcher.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class NewsWorkspaceTest {
    /**
     * Stays null in the picker test, which hosts only a ComponentActivity, hence the safe calls in
     * close.
     */
    private var app: ActivityController<MainActivity>? = null

    @Before fun fresh() {
        resetComposeUiDispatcher()
        ComposeDriver.freshViewModels()
    }

    @After fun close() {
        app?.pause()?.stop()?.destroy()
        ComposeDriver.idle()
    }

    /** The launcher on workspace 5 with the default feed (TechCrunch's two stand-in stories) loaded. */
    private fun newsWorkspace(): LauncherViewModel {
        StubServer.start()
        // Settings are saved before the activity is built, so it starts with first-run already
        // done.
        SettingsRepository(RuntimeEnvironment.getApplication()).saveSettings(UserSettings(isFirstRunDone = true))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }.get()
        val vm = ViewModelProvider(activity)[LauncherViewModel::class.java]
        vm.switchWorkspace(5)
        // Returns only once the second story has been composed, so every test sees a loaded feed.
        ComposeDriver.waitFor("the feed") { "Open-source maps app passes a million users" in screen() }
        return vm
    }

    private fun screenRoot() = ComposeDriver.root(app!!.get().window.decorView)
    private fun screen() = ComposeDriver.texts(screenRoot())

    @Test
    fun likeAndHideRerankTheShownArticles() {
        val vm = newsWorkspace()
        assertEquals("Robot kitchen startup raises seed round", vm.uiState.value.newsArticles.first().title)
        // Liking the card picked by nth = 1 moves the open-source maps story to the front, as the
        // next assertion checks.
        ComposeDriver.click("\u2884 LIKE", screenRoot(), nth = 1)
        assertEquals("Open-source maps app passes a million users", vm.uiState.value.newsArticles.first().title)
        assertTrue("\u287a LIKED" in screen())
        ComposeDriver.click("\u2871 HIDE", screenRoot(), nth = 1)
        // A hidden story leaves newsArticles entirely instead of just dropping in rank.
        assertTrue(vm.uiState.value.newsArticles.none { it.title == "Robot kitchen startup raises seed round" })
    }

    @Test
    fun downAndSelectOpenTheCenteredArticleAndThePickerSwitchesFeeds() {
        val vm = newsWorkspace()
        vm.carouselCommands.tryEmit(CarouselNavCommand.LAUNCH_CENTERED)
        ComposeDriver.idle()
        // nextStartedActivity takes the intent off the queue, so the later reads see only the
        // newer launches.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(vm.uiState.value.newsArticles.first().link, opened.dataString)
        // DOWN moves the centre to the second article, the one read at index 1 below.
        vm.carouselCommands.tryEmit(CarouselNavCommand.DOWN)
        ComposeDriver.idle()
        vm.carouselCommands.tryEmit(CarouselNavCommand.LAUNCH_CENTERED)
        ComposeDriver.idle()
        assertEquals(vm.uiState.value.newsArticles[1].link, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        ComposeDriver.click("\u25bc TechCrunch", screenRoot())
        // The picker's empty search field gets verge before The Verge is clicked.
        ComposeDriver.type("", "verge")
        ComposeDriver.click("The Verge")
        ComposeDriver.waitFor("the new feed") { "Hands-on with a folding e-reader" in screen() }
        assertEquals("https://www.theverge.com/rss/index.xml", vm.uiState.value.userSettings.selectedNewsFeedUrl)
        vm.carouselCommands.tryEmit(CarouselNavCommand.LAUNCH_CENTERED)
        ComposeDriver.idle()
        val link = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString
        // Only membership in the new list is checked, not which article is centred.
        assertTrue(link, vm.uiState.value.newsArticles.any { it.link == link })
    }

    @Test
    fun pickerTogglesTheMixWithoutClosingAndTakesOnlyHttpFeeds() {
        val toggled = mutableListOf<String>()
        val added = mutableListOf<String>()
        var dismissed = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            NewsFeedPickerDialog(CuratedTechFeeds.curatedMixFeed.url, emptyList(), setOf("x"), {}, { toggled += it }, { n, u -> added += "$n|$u" }, { dismissed++ })
        }
        ComposeDriver.idle()
        assertTrue("\u2713 " in ComposeDriver.texts())
        // The mix row toggles the first curated feed and the dialog stays open, as the dismissed
        // count of 0 confirms at the end.
        ComposeDriver.click("MIX FEED (1 selected)")
        assertEquals(listOf(CuratedTechFeeds.allFeeds.first().url), toggled)
        ComposeDriver.click("+ Add Custom RSS/Atom URL")
        ComposeDriver.type("", "ftp://x", nth = 2)
        ComposeDriver.click("SAVE FEED")
        // An ftp URL is refused with a message, and nothing reaches the add callback.
        assertTrue("Enter valid http/https URL" in ComposeDriver.texts())
        ComposeDriver.type("ftp://x", StubServer.LOCAL + "/feed")
        ComposeDriver.click("SAVE FEED")
        // The saved feed gets the name Custom Feed, recorded here as name|url.
        assertEquals(listOf("Custom Feed|${StubServer.LOCAL}/feed"), added)
        assertEquals(0, dismissed)
    }
}
