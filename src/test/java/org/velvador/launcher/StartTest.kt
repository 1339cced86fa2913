package org.velvador.launcher

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun composeViews(v: View): List<View> =
        (if (v is ComposeView) listOf(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeViews(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun startComposesTheScreenAndAnswersATypedCommand() {
        // Escape closes the first-run wizard; the typed line goes through MainActivity's key dispatcher.
        val log = StartLauncher.run(listOf("Escape", ":clock braille"), null)
        val screen = composeViews(MainActivity.instance!!.window.decorView)
        assertTrue(screen.any { it.width > 0 && (it as ViewGroup).childCount > 0 })
        assertTrue(log, log.contains("Clock style: Braille"))
    }
}
