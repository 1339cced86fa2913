/*
 * Checks the agent layer on its own. PromptParser turns typed lines into ParsedPrompt values, and
 * IntentRouter answers local queries by starting Android intents. AgentEngine sends requests to
 * the AI providers, Ollama, OpenWeb and Rocket.Chat over HTTP, with StubServer.LOCAL as the base
 * URL for the local ones. DeviceStandIns.seed runs before every test to prepare the device state
 * the assertions rely on, such as the contact Bob Chen.
 */
package org.velvador.launcher.agent

import android.Manifest
import android.app.Application
import android.provider.AlarmClock
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.UserSettings
import org.velvador.launcher.stubs.DeviceStandIns
import org.velvador.launcher.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AgentJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() = DeviceStandIns.seed(app)

    @Test
    fun typedCommandsParseToTheirPrompts() {
        // Each key is a distinct input, so no row is lost to the map. Rows show that command words
        // match regardless of case ("Call", "Sms", ":AI"). Runs of spaces collapse, so "!agy
        // build" becomes "!agy build" and ":WhatsUp  mail" becomes "mail". A plain word with no
        // prefix becomes a FuzzyAppSearch.
        val table = mapOf(
            ":contacts" to ParsedPrompt.ShowContacts,
            "sms 5551234 hi there" to ParsedPrompt.SendSms("5551234", "hi there", "5551234 hi there"),
            "call Bob" to ParsedPrompt.CallContact("Bob"),
            "Call Bob" to ParsedPrompt.CallContact("Bob"),
            "Sms 5551234 hi" to ParsedPrompt.SendSms("5551234", "hi", "5551234 hi"),
            "Dial 0412" to ParsedPrompt.DialNumber("0412"),
            ":AI why" to ParsedPrompt.AiQuery("why"),
            "@AI why" to ParsedPrompt.AiQuery("why"),
            "dial 0412" to ParsedPrompt.DialNumber("0412"),
            "+1 (555) 010" to ParsedPrompt.DialNumber("+1 (555) 010"),
            ":keytest" to ParsedPrompt.KeyTestCommand,
            ":home" to ParsedPrompt.OpenHomeSettings,
            ":usage" to ParsedPrompt.ShowAiStats,
            ":min" to ParsedPrompt.MinimizeAiConversation,
            "?why is the sky blue" to ParsedPrompt.AiQuery("why is the sky blue"),
            "!agy   build" to ParsedPrompt.RocketChatSend("!agy build", "development"),
            "#last" to ParsedPrompt.RocketChatHistory("development"),
            "#dev deploy done" to ParsedPrompt.RocketChatSend("deploy done", "development"),
            ":WhatsUp  mail" to ParsedPrompt.WhatsUpCommand("mail"),
            ">firefox" to ParsedPrompt.DirectAppLaunch("firefox"),
            ":theme random" to ParsedPrompt.ThemeCommand("random"),
            ":themes" to ParsedPrompt.ThemeCommand("hub"),
            ":theme nord" to ParsedPrompt.ThemeCommand("nord"),
            ":wallpaper fit" to ParsedPrompt.WallpaperScaleCommand("fit"),
            ":clock widget news" to ParsedPrompt.WidgetCommand("news"),
            ":clock braille" to ParsedPrompt.ClockCommand("braille"),
            ":forecast" to ParsedPrompt.WeatherCommand("forecast"),
            ":weather Berlin" to ParsedPrompt.WeatherCommand("Berlin"),
            ":surf toggle" to ParsedPrompt.SurfCommand("toggle"),
            ":ws remove Spotify Music" to ParsedPrompt.WorkspaceCommand("remove", "Spotify Music"),
            ":statusbar hide" to ParsedPrompt.StatusBarCommand("hide"),
            ":notch x 12" to ParsedPrompt.NotchCommand("x 12"),
            ":carousel 3d" to ParsedPrompt.CarouselCommand("3d"),
            ":about" to ParsedPrompt.SettingCommand("about", ""),
            ":set setup" to ParsedPrompt.SettingCommand("setup", ""),
            "!ls -la" to ParsedPrompt.ShellCommand("ls -la"),
            "termux" to ParsedPrompt.FuzzyAppSearch("termux"),
        )
        // The input is the failure message, so a mismatch names the row that broke.
        table.forEach { (input, expected) -> assertEquals(input, expected, PromptParser.parse(input)) }
    }

    @Test
    fun localIntentsRunOnTheDevice() {
        val router = IntentRouter(app)
        val shadowApp = shadowOf(app)
        shadowApp.grantPermissions(Manifest.permission.READ_CONTACTS)
        val firefox = AppInfo("Firefox", "org.mozilla.firefox", "org.mozilla.firefox.MainActivity")

        assertTrue((router.handleQuery("battery", emptyList()) as IntentResult.Handled).message.startsWith("Battery:"))
        // The wifi query's result is ignored; only the settings intent it starts is checked.
        // nextStartedActivity removes each intent as it is read, so queries and their checks must
        // stay paired in this order.
        router.handleQuery("wifi", emptyList())
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowApp.nextStartedActivity.action)
        assertTrue((router.handleQuery("call bob", emptyList()) as IntentResult.Handled).message.startsWith("⠶ Calling Bob Chen (+61 298 765 432)"))
        // The number is percent-encoded in the tel: URI: '+' becomes %2B and each space becomes
        // %20.
        assertEquals("tel:%2B61%20298%20765%20432", shadowApp.nextStartedActivity.dataString)
        // An unknown contact still yields Handled with a not-found message rather than a fallback
        // to the model.
        assertTrue((router.handleQuery("call power shop", emptyList()) as IntentResult.Handled).message.startsWith("⠶ Contact \"power shop\" not found"))
        router.handleQuery("dial 0412 345", emptyList())
        assertEquals("tel:0412%20345", shadowApp.nextStartedActivity.dataString)
        router.handleQuery("open firefox", listOf(firefox))
        assertEquals("org.mozilla.firefox", shadowApp.nextStartedActivity.`package`)
        router.handleQuery("set a timer for 10 min", emptyList())
        // EXTRA_LENGTH is in seconds: 10 min gives 10 × 60 = 600, and the 2 hours below gives 2 ×
        // 3600 = 7200.
        assertEquals(600, shadowApp.nextStartedActivity.getIntExtra(AlarmClock.EXTRA_LENGTH, 0))
        router.handleQuery("set a timer for 2 hours", emptyList())
        assertEquals(7200, shadowApp.nextStartedActivity.getIntExtra(AlarmClock.EXTRA_LENGTH, 0))
        // The installed count comes from the list passed in, here only Firefox, giving 1.
        assertTrue((router.handleQuery("neofetch", listOf(firefox)) as IntentResult.Handled).message.contains("Apps Installed: 1"))
        // A question that matches no local intent returns FallbackToLLM carrying the text
        // unchanged.
        assertEquals(IntentResult.FallbackToLLM("What is Rust?"), router.handleQuery("What is Rust?", emptyList()))
    }

    @Test
    fun hostedProvidersReachTheirStandInsAndGeminiUsageIsCounted() {
        // All three providers get the same key, but only the Gemini call is expected in the usage
        // stats. That is why totals are 1 and lastModel is Gemini's.
        val engine = AgentEngine(app, UserSettings(aiApiKey = "key-12345678"))
        assertTrue(engine.queryGemini("hello gemini", systemPrompt = "sys").endsWith("heard: hello gemini"))
        assertTrue(engine.queryClaude("hello claude", systemPrompt = "sys").endsWith("heard: hello claude"))
        assertTrue(engine.queryOpenAi("hello openai", systemPrompt = "sys").endsWith("heard: hello openai"))
        val stats = engine.aiUsageTracker.getStats()
        assertEquals(1L, stats.totalRequests)
        assertEquals(1L, stats.successfulRequests)
        assertEquals("gemini-1.5-flash", stats.lastModel)
        assertTrue(stats.totalTokens > 0)
    }

    @Test
    fun modelListsComeFromEachProvidersListEndpoint() = runBlocking {
        val engine = AgentEngine(app)
        // listModels returns a Result; getOrThrow turns a failure into an exception, so a broken
        // endpoint fails the test at this line.
        val ollama = engine.listModels(AiModelProvider.OLLAMA, StubServer.LOCAL, "").getOrThrow()
        assertTrue("llama3.2" in ollama)
        // The OpenWeb path at the same host plus /v1 is expected to give exactly the Ollama list.
        assertEquals(ollama, engine.listModels(AiModelProvider.OPENWEB, StubServer.LOCAL + "/v1", "key-12345678").getOrThrow())
        // Gemini and Claude are given an empty base URL and are still expected to list their
        // models.
        assertTrue("gemini-1.5-flash" in engine.listModels(AiModelProvider.GEMINI, "", "key-12345678").getOrThrow())
        assertTrue("claude-3-5-sonnet-20241022" in engine.listModels(AiModelProvider.CLAUDE, "", "key-12345678").getOrThrow())
        // OpenAI with no key fails, and the failure message begins with HTTP status 401.
        assertTrue(engine.listModels(AiModelProvider.OPENAI, "", "").exceptionOrNull()!!.message!!.startsWith("HTTP 401"))
        // Rocket.Chat is only expected to give a failed Result here.
        assertTrue(engine.listModels(AiModelProvider.ROCKETCHAT, "", "").isFailure)
    }

    @Test
    fun unreachableOllamaHostAnswersWithTheErrorText() {
        // Port 1 on the loopback address serves as an unreachable host. runDirectQuery is expected
        // to return the error text as its answer rather than throw.
        val engine = AgentEngine(app, UserSettings(aiProvider = AiModelProvider.OLLAMA, aiEndpoint = "http://127.0.0.1:1"))
        val answer = engine.runDirectQuery("sys", "hi", emptyList(), "None", "test")
        assertTrue(answer, answer.startsWith("Ollama error at http://127.0.0.1:1"))
    }

    @Test
    fun rocketChatPostThenReadLastMessage() = runBlocking {
        // aiModel serves as the Rocket.Chat channel, so a send with no channel argument goes to
        // #development.
        val engine = AgentEngine(app, UserSettings(aiProvider = AiModelProvider.ROCKETCHAT, aiEndpoint = StubServer.LOCAL,
            aiApiKey = "token", rocketChatUserId = "velvador", aiModel = "development"))
        assertTrue(engine.sendToRocketChat("deploy done").startsWith("Sent to #development"))
        // Must follow the send: the last message is expected to end with the text just posted.
        assertTrue(engine.getRocketChatLastMessage().endsWith(": deploy done"))
        // An explicit channel overrides the configured one. An unknown channel comes back as an
        // error string carrying HTTP 400, not as an exception.
        assertTrue(engine.sendToRocketChat("x", "nochannel").startsWith("Rocket.Chat send error (#nochannel): HTTP 400"))
    }
}
