/*
 * Drives LauncherViewModel through its prompt without an activity. Covered are a ?question
 * answered on the device into both the chat tray and the terminal log, :clear, the :ai metrics
 * report, and link annotation of answer text.
 */
package org.velvador.launcher.ui

import android.os.Looper
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.velvador.launcher.model.ChatSender

@RunWith(RobolectricTestRunner::class)
class AiChatTest {
    private val vm = LauncherViewModel(RuntimeEnvironment.getApplication())
    private val state get() = vm.uiState.value

    /**
     * Idling the main looper runs the work the submit posted; answers produced in the background
     * are awaited with until.
     */
    private fun submit(text: String) {
        vm.onPromptChange(text)
        vm.onPromptSubmit()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aQuestionIsAnsweredOnTheDeviceIntoTheTrayAndTheLogThenClearEmptiesTheTray() {
        submit("?battery")
        until("the answer") { state.aiConversationMessages.size == 2 && !state.isAiThinking }
        assertTrue(state.isAiConversationOpen)
        val (question, answer) = state.aiConversationMessages
        assertEquals(ChatSender.USER to "battery", question.sender to question.content)
        assertEquals(ChatSender.AGENT, answer.sender)
        assertTrue(answer.content, answer.content.startsWith("Battery: "))
        // The log echoes the question as "? battery", while the tray keeps just "battery".
        assertTrue(state.terminalMessages.any { it.text == "? battery" })
        assertTrue(state.terminalMessages.any { it.text == answer.content })

        submit(":clear")
        assertTrue(state.aiConversationMessages.isEmpty())
        // Clearing empties the messages but leaves the tray open.
        assertTrue(state.isAiConversationOpen)
    }

    @Test
    fun aiCommandPrintsTheUsageStats() {
        submit(":ai")
        val report = state.terminalMessages.last().text
        assertTrue(report, report.startsWith(":: AI USAGE METRICS"))
        assertTrue(report, "Total Requests: 0 (0 ok, 0 err)" in report)
    }

    @Test
    fun linksInAnswersCarryTheirUrlWithoutTrailingPunctuation() {
        // The markdown link shows as its label [1]. The bare URL keeps its balanced (z), but its
        // annotation drops the unmatched ) that stays in the text.
        val text = buildLinkifiedAnnotatedString("See [1](https://a.org/x) and https://b.org/y_(z)). Done", Color.White, Color.Cyan)
        assertEquals("See [1] and https://b.org/y_(z)). Done", text.text)
        assertEquals(listOf("https://a.org/x", "https://b.org/y_(z)"), text.getStringAnnotations("URL", 0, text.length).map { it.item })
    }
}
