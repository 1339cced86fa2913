// The start (not a test): Robolectric is the host. It seeds the device and starts the stand-ins of stubs/
// (DeviceStandIns), allows the permissions the manifest asks for and the notification listener, posts the
// notifications and the playing media session of stubs/data/device.txt, creates MainActivity as a device would,
// types the lines and presses the keys given in -Dinput (items split by '|'; a line is typed into the focused field
// and submitted with Enter, a line starting with '~' is typed without Enter; named keys such as Escape,
// Super+Space, Down, Enter, Home are pressed; Tap:<text> taps what shows that text, or the field under that label;
// Say:<words> answers the pending speech-recognizer request; Pin:<label> is another app's pin-shortcut request), lets the
// app run, prints the terminal log and writes a screenshot of every window (-Dshot, default target/launcher.png).
//   mvn -B -q test -Dtest=StartLauncher -Dinput='Escape|:clock braille'
// Surefire's default includes (*Test) leave it out of `mvn test`.
package org.velvador.launcher

import android.app.Activity
import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.velvador.launcher.model.SuperKeyOption
import org.velvador.launcher.service.MediaNotificationListenerService
import org.velvador.launcher.stubs.DeviceStandIns
import org.velvador.launcher.ui.LauncherViewModel
import org.velvador.launcher.ui.resetComposeUiDispatcher
import org.velvador.launcher.ui.semanticNodes
import org.velvador.launcher.ui.text

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartLauncher {
    @Test
    fun start() {
        val items = System.getProperty("input", "").split('|').map { it.trim() }.filter { it.isNotEmpty() }
        val launcher = launch()
        feed(launcher, items)
        println(log(launcher))
        shot(launcher.get(), File(System.getProperty("shot", "target/launcher.png")))
    }

    companion object {
        private val KEYS = mapOf(
            "Space" to KeyEvent.KEYCODE_SPACE, "Enter" to KeyEvent.KEYCODE_ENTER, "Up" to KeyEvent.KEYCODE_DPAD_UP,
            "Down" to KeyEvent.KEYCODE_DPAD_DOWN, "Left" to KeyEvent.KEYCODE_DPAD_LEFT, "Right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "Home" to KeyEvent.KEYCODE_HOME, "Back" to KeyEvent.KEYCODE_BACK, "Escape" to KeyEvent.KEYCODE_ESCAPE,
            "Esc" to KeyEvent.KEYCODE_ESCAPE, "Tab" to KeyEvent.KEYCODE_TAB, "Del" to KeyEvent.KEYCODE_DEL, "/" to KeyEvent.KEYCODE_SLASH
        )

        /** The device seeded, the manifest's permissions and the listener allowed (as a user would), MainActivity started. */
        fun launch(): ActivityController<MainActivity> {
            val app = RuntimeEnvironment.getApplication()
            DeviceStandIns.seed(app)
            shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty())
            DeviceStandIns.postNotificationsAndMedia(app)
            // Robolectric empties the main looper between tests, and Compose's UI dispatcher would then wait for
            // a dispatch it believes pending and never run again; tests start several launchers in one JVM.
            resetComposeUiDispatcher()
            // A device's frames come at vsync as its clock runs; unpaused, Robolectric runs the next frame at once,
            // so an endless animation (the AI tray's) would never let the looper go idle.
            ShadowChoreographer.setPaused(true)
            val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }
            // The app runs until it has listed the installed apps (at most 20 s).
            for (i in 1..20) if (viewModel(launcher).uiState.value.allApps.size < 2) settle(1000)
            settle(2000)
            return launcher
        }

        private val started = mutableListOf<ActivityController<MainActivity>>()

        /**
         * Tests close what they started: Robolectric keeps a test's activities, and their animations, running,
         * and the bound notification listener would feed the next test's launcher.
         */
        fun closeAll() {
            started.forEach { it.pause().stop().destroy() }
            started.clear()
            MediaNotificationListenerService.getInstance()?.onListenerDisconnected()
        }

        fun viewModel(launcher: ActivityController<MainActivity>) = ViewModelProvider(launcher.get())[LauncherViewModel::class.java]

        /** Types each line, presses each key, delivers each pin request; the app runs [pause] ms after each. */
        fun feed(launcher: ActivityController<MainActivity>, items: List<String>, pause: Long = 2000) {
            val activity = launcher.get()
            for (item in items) {
                val named = item.removePrefix("Super+")
                val code = KEYS[named] ?: if (named.length == 1 && named[0].isLetterOrDigit()) KeyEvent.keyCodeFromString("KEYCODE_" + named.uppercase()) else null
                if (item.startsWith("Pin:")) {
                    launcher.newIntent(pinRequest(item.removePrefix("Pin:")))
                } else if (item.startsWith("Tap:")) {
                    tap(activity, item.removePrefix("Tap:"))
                } else if (item.startsWith("Say:")) {
                    // The system's speech recognizer answers the pending request with what was said.
                    val said = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(item.removePrefix("Say:")))
                    val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, said)
                } else if (code != null && (item.startsWith("Super+") || named in KEYS)) {
                    val meta = if (item.startsWith("Super+")) superMeta(viewModel(launcher).uiState.value.userSettings.superKey) else 0
                    press(activity, code, meta)
                } else {
                    val text = item.removePrefix("~")
                    val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
                    // A device draws frames between keystrokes.
                    events.forEach { topWindow(activity).dispatchKeyEvent(it); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
                    if (text == item) press(activity, KeyEvent.KEYCODE_ENTER, 0)
                }
                settle(pause)
            }
        }

        fun log(launcher: ActivityController<MainActivity>) =
            viewModel(launcher).uiState.value.terminalMessages.joinToString("\n") { "[${it.type}] ${it.text}" }

        /** Every window in stacking order (the activity, then dialogs) drawn into one PNG. */
        fun shot(activity: MainActivity, file: File) {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            for (view in windows(activity)) {
                val at = IntArray(2).also { view.getLocationOnScreen(it) }
                if (view !== root) canvas.drawColor(0x99000000.toInt())
                canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
            }
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        /** What the system hands a launcher when another app asks to pin a shortcut. */
        private fun pinRequest(label: String): Intent {
            val app = RuntimeEnvironment.getApplication()
            val shortcut = ShortcutInfo.Builder(app, "pin-" + label.lowercase()).setShortLabel(label)
                .setIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/" + label.lowercase()))).build()
            val inner = object : IPinItemRequest.Stub() {
                override fun isValid() = true
                override fun accept(options: Bundle?) = true
                override fun getShortcutInfo(): ShortcutInfo = shortcut
                override fun getAppWidgetProviderInfo(): android.appwidget.AppWidgetProviderInfo? = null
                override fun getExtras(): Bundle? = null
            }
            return Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, LauncherApps.PinItemRequest(inner, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT))
        }

        private fun superMeta(option: SuperKeyOption) = when (option) {
            SuperKeyOption.ALT -> KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON
            SuperKeyOption.SYM -> KeyEvent.META_SYM_ON
            SuperKeyOption.CTRL -> KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
            SuperKeyOption.SHIFT -> KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON
            SuperKeyOption.FN -> KeyEvent.META_FUNCTION_ON
            SuperKeyOption.META -> KeyEvent.META_META_ON or KeyEvent.META_META_LEFT_ON
        }

        /** The app's windows, bottom to top, as the window manager holds them. */
        @Suppress("UNCHECKED_CAST")
        fun windows(activity: MainActivity): List<View> {
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
            return views.filter { it.isShown }.ifEmpty { listOf(activity.window.decorView) }
        }

        /** Keys go to the top window, as the focused window gets them on a device. */
        private fun topWindow(activity: MainActivity): View {
            val top = windows(activity).last()
            // A dialog shown under Robolectric gets no window focus by itself; a device gives it focus.
            if (!top.hasWindowFocus()) {
                val root = View::class.java.getMethod("getViewRootImpl").invoke(top)
                root.javaClass.getMethod("windowFocusChanged", Boolean::class.javaPrimitiveType).invoke(root, true)
            }
            if (top.findFocus() == null) top.requestFocus()
            shadowOf(Looper.getMainLooper()).idle()
            // A device draws the window each frame, and Compose lays it out first; Robolectric draws none, so a
            // field's key handling would read the layout of older text.
            semanticNodes(top)
            return top
        }

        /**
         * A tap on what shows [label] (or a row whose text begins with it), or on the first control after it (a field
         * under its label), top window first. What lies outside its scrolled list is scrolled into view first; a
         * tapped field's cursor goes after its text.
         */
        private fun tap(activity: MainActivity, label: String) {
            val nodes = windows(activity).reversed().flatMap { semanticNodes(it) }
            val at = nodes.indexOfFirst { it.text() == label }.takeIf { it >= 0 } ?: nodes.indexOfFirst { it.text().startsWith("$label ") }
            require(at >= 0) { "nothing on the screen shows $label: " + nodes.map { it.text() }.filter { it.isNotEmpty() } }
            val node = nodes.drop(at).first { SemanticsActions.OnClick in it.config || SemanticsActions.RequestFocus in it.config }
            generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }?.let { list ->
                val dy = node.positionInRoot.y - list.boundsInRoot.top
                if (dy < 0 || dy + node.size.height > list.boundsInRoot.height) list.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
            }
            (node.config.getOrElseNullable(SemanticsActions.OnClick) { null } ?: node.config[SemanticsActions.RequestFocus]).action?.invoke()
            node.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.let { text ->
                shadowOf(Looper.getMainLooper()).idle()
                node.config[SemanticsActions.SetSelection].action?.invoke(text.length, text.length, false)
            }
        }

        private fun press(activity: MainActivity, code: Int, meta: Int) {
            val now = SystemClock.uptimeMillis()
            topWindow(activity).dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta))
            topWindow(activity).dispatchKeyEvent(KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0, meta))
        }

        /** Lets the app run for [ms]: the main looper's clock advances while background work proceeds. */
        fun settle(ms: Long) {
            repeat((ms / 100).toInt()) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
        }
    }
}
