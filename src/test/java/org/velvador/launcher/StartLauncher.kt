// The start (not a test): Robolectric is the host. It seeds the device and starts the stand-ins of stubs/
// (DeviceStandIns), allows the permissions the manifest asks for, creates MainActivity as a device would,
// types the lines and presses the keys given in -Dinput (items split by '|'; a line is typed into the prompt
// and submitted with Enter; named keys such as Escape, Super+Space, Down, Enter, Home are pressed), lets the
// app run, prints the terminal log and writes a screenshot of every window (-Dshot, default target/launcher.png).
//   mvn -B -q test -Dtest=StartLauncher -Dinput='Escape|:clock braille'
// Surefire's default includes (*Test) leave it out of `mvn test`.
package org.velvador.launcher

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.velvador.launcher.model.SuperKeyOption
import org.velvador.launcher.stubs.DeviceStandIns
import org.velvador.launcher.ui.LauncherViewModel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartLauncher {
    @Test
    fun start() {
        val items = System.getProperty("input", "").split('|').map { it.trim() }.filter { it.isNotEmpty() }
        println(run(items, File(System.getProperty("shot", "target/launcher.png"))))
    }

    companion object {
        private val KEYS = mapOf(
            "Space" to KeyEvent.KEYCODE_SPACE, "Enter" to KeyEvent.KEYCODE_ENTER, "Up" to KeyEvent.KEYCODE_DPAD_UP,
            "Down" to KeyEvent.KEYCODE_DPAD_DOWN, "Left" to KeyEvent.KEYCODE_DPAD_LEFT, "Right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "Home" to KeyEvent.KEYCODE_HOME, "Back" to KeyEvent.KEYCODE_BACK, "Escape" to KeyEvent.KEYCODE_ESCAPE,
            "Esc" to KeyEvent.KEYCODE_ESCAPE, "Tab" to KeyEvent.KEYCODE_TAB, "Del" to KeyEvent.KEYCODE_DEL, "/" to KeyEvent.KEYCODE_SLASH
        )

        /** Starts the launcher, feeds it [items], returns the terminal log; writes the screen to [shot]. */
        fun run(items: List<String>, shot: File?): String {
            // The device: stand-ins seeded, and the permissions the manifest asks for allowed, as a user would.
            val app = RuntimeEnvironment.getApplication()
            DeviceStandIns.seed(app)
            shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty())
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val viewModel = ViewModelProvider(activity)[LauncherViewModel::class.java]
            settle(3000)
            for (item in items) {
                val named = item.removePrefix("Super+")
                val code = KEYS[named] ?: if (named.length == 1 && named[0].isLetterOrDigit()) KeyEvent.keyCodeFromString("KEYCODE_" + named.uppercase()) else null
                if (code != null && (item.startsWith("Super+") || named in KEYS)) {
                    val meta = if (item.startsWith("Super+")) superMeta(viewModel.uiState.value.userSettings.superKey) else 0
                    press(activity, code, meta)
                } else {
                    val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(item.toCharArray())
                    events.forEach { topWindow(activity).dispatchKeyEvent(it) }
                    press(activity, KeyEvent.KEYCODE_ENTER, 0)
                }
                settle(2000)
            }
            if (shot != null) {
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Every window in stacking order: the activity, then dialogs (app launcher, setup, sheets).
                for (view in windows(activity)) {
                    val at = IntArray(2).also { view.getLocationOnScreen(it) }
                    if (view !== root) canvas.drawColor(0x99000000.toInt())
                    canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
                }
                shot.absoluteFile.parentFile?.mkdirs()
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            return viewModel.uiState.value.terminalMessages.joinToString("\n") { "[${it.type}] ${it.text}" }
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
        private fun windows(activity: MainActivity): List<View> {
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
            return top
        }

        private fun press(activity: MainActivity, code: Int, meta: Int) {
            val now = SystemClock.uptimeMillis()
            topWindow(activity).dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta))
            topWindow(activity).dispatchKeyEvent(KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0, meta))
        }

        /** Lets the app run for [ms]: the main looper's clock advances while background work proceeds. */
        private fun settle(ms: Long) {
            repeat((ms / 100).toInt()) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
        }
    }
}
