package org.velvador.launcher.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.velvador.launcher.MainActivity
import org.velvador.launcher.model.CarouselStyle
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.RolodexScrollMode
import org.velvador.launcher.stubs.DeviceStandIns

/**
 * Compose's AndroidUiDispatcher.Main lives for the whole JVM; Robolectric empties the main looper between
 * tests, dropping the dispatch it had scheduled, so its "scheduled" flags stay set and no coroutine or frame
 * of a later test runs. Clearing them lets each test's composition run.
 */
internal fun resetComposeUiDispatcher() {
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
}

/** The merged semantics nodes of the Compose views in [window], e.g. a dialog's (text, click actions), laid out first. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal fun semanticNodes(window: View): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun collect(n: SemanticsNode) { out += n; n.children.forEach(::collect) }
    fun walk(v: View) {
        if (v is RootForTest) { v.measureAndLayoutForTest(); collect(v.semanticsOwner.rootSemanticsNode) }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window)
    return out
}

internal fun SemanticsNode.text() = config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString(" ") ?: ""

/** The workspace carousels as the launcher shows them: `:carousel` commands, arrow steps and Enter. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarouselTest {
    private lateinit var launcher: ActivityController<MainActivity>
    private lateinit var vm: LauncherViewModel

    @Before
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        resetComposeUiDispatcher()
        DeviceStandIns.seed(context)
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        vm = ViewModelProvider(launcher.get())[LauncherViewModel::class.java]
        vm.dismissFirstRunSetup()
        repeat(50) { if (apps().isEmpty()) { settle(); Thread.sleep(50) } }
        // Workspace 1 holds the favourites; the steps below need two rows of three.
        while (apps().size < 4) {
            val size = apps().size
            vm.toggleFavoriteApp(vm.uiState.value.allApps.first { app -> apps().none { it.packageName == app.packageName } })
            repeat(50) { if (apps().size == size) { settle(); Thread.sleep(50) } }
        }
    }

    @After
    fun stop() {
        launcher.pause().stop().destroy()
    }

    private val screen by lazy { Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) }

    /**
     * Runs two seconds of the launcher. Robolectric never draws the window, and Compose measures a
     * changed BoxWithConstraints/LazyRow only when drawn, so each step draws it as a display would.
     */
    private fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        launcher.get().window.decorView.draw(screen)
    }

    /** Types a line; a settings change reloads the apps in the background, so wait until the list stays put. */
    private fun prompt(text: String) {
        vm.onPromptChange(text)
        vm.onPromptSubmit()
        var quiet = 0
        var last = apps()
        while (quiet < 5) {
            settle()
            Thread.sleep(100)
            if (apps() === last) quiet++ else { quiet = 0; last = apps() }
        }
    }

    private fun apps() = vm.uiState.value.currentWorkspaceApps

    /** Enter on an empty prompt launches the carousel's centred app; returns the launched package. */
    private fun enter(): String {
        val before = launches()
        prompt("")
        assertEquals("one launch", before.size + 1, launches().size)
        return launches().last().substringAfterLast('[').removeSuffix("]")
    }

    private fun launches() = vm.uiState.value.terminalMessages.filter { it.type == MessageType.APP_LAUNCH }.map { it.text }

    @Test
    fun rolodexReportsTheCentredAppStepsAndLaunchesIt() {
        prompt(":carousel 3d")
        prompt(":carousel cols 3")
        assertEquals(CarouselStyle.ROLODEX_3D, vm.uiState.value.userSettings.carouselStyle)
        assertTrue(apps().size > 3)
        assertEquals(apps()[0], vm.uiState.value.centeredCarouselApp)
        vm.scrollCarouselRight()
        settle()
        assertEquals(apps()[1], vm.uiState.value.centeredCarouselApp)
        assertEquals(apps()[1].packageName, enter())
    }

    @Test
    fun horizontalCarouselStepsAndLaunchesTheCentredApp() {
        prompt(":carousel 3d")
        prompt(":carousel horizontal")
        assertEquals(CarouselStyle.HORIZONTAL, vm.uiState.value.userSettings.carouselStyle)
        val first = apps().indexOfFirst { it.packageName == enter() }
        vm.scrollCarouselRight()
        settle()
        vm.scrollCarouselRight()
        settle()
        assertEquals(apps()[(first + 2) % apps().size].packageName, enter())
    }

    @Test
    fun columnsSetWhereLeftWrapsTo() {
        prompt(":carousel 3d")
        prompt(":carousel cols 4")
        assertEquals(4, vm.uiState.value.userSettings.rolodexColumns)
        // One step left lands on the last column: the fourth (with 3 columns it would be the third).
        vm.scrollCarouselLeft()
        settle()
        assertEquals(apps()[3], vm.uiState.value.centeredCarouselApp)
    }

    @Test
    fun slotReelsSpinOneColumnAndFreeModeMovesAllRows() {
        prompt(":carousel 3d")
        prompt(":carousel cols 3")
        prompt(":carousel mode reels")
        // Down spins only the reel of column 1; back on column 0 the first row is centred again.
        listOf(vm::scrollCarouselRight, vm::scrollCarouselDown, vm::scrollCarouselLeft).forEach { it(); settle() }
        assertEquals(apps()[0], vm.uiState.value.centeredCarouselApp)
        prompt(":carousel mode free")
        assertEquals(RolodexScrollMode.FREE_2D, vm.uiState.value.userSettings.rolodexScrollMode)
        listOf(vm::scrollCarouselRight, vm::scrollCarouselDown, vm::scrollCarouselLeft).forEach { it(); settle() }
        assertEquals(apps()[3 % apps().size], vm.uiState.value.centeredCarouselApp)
    }

    @Test
    fun longPressThenRemoveTakesTheAppOffTheWorkspace() {
        prompt(":carousel 3d")
        val target = apps()[1]
        val card = semanticNodes(launcher.get().window.decorView)
            .first { target.label in it.text() && SemanticsActions.OnLongClick in it.config }
        card.config[SemanticsActions.OnLongClick].action!!.invoke()
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        repeat(2) { dialog.window!!.decorView.draw(screen); settle() }
        val remove = semanticNodes(dialog.window!!.decorView).first { it.text() == "✕ REMOVE" }
        remove.config[SemanticsActions.OnClick].action!!.invoke()
        prompt(":carousel 3d")
        assertFalse(dialog.isShowing)
        assertTrue(apps().none { it.packageName == target.packageName })
    }

    @Test
    fun draggingTheRolodexLeftCentresTheNextColumn() {
        prompt(":carousel 3d")
        prompt(":carousel cols 3")
        prompt(":carousel mode axis")
        val root = launcher.get().window.decorView
        val card = semanticNodes(root).first { apps()[0].label in it.text() && SemanticsActions.OnLongClick in it.config }
        val at = card.boundsInWindow.center
        fun touch(action: Int, x: Float) {
            val now = SystemClock.uptimeMillis()
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, at.y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // A slow drag of about one column span to the left, along the row.
        touch(MotionEvent.ACTION_DOWN, at.x)
        for (step in 1..24) touch(MotionEvent.ACTION_MOVE, at.x - step * 5f)
        touch(MotionEvent.ACTION_UP, at.x - 120f)
        settle()
        assertEquals(apps()[1], vm.uiState.value.centeredCarouselApp)
    }
}
