/*
 * Hosts the launcher's single activity. It connects the Compose screen to LauncherViewModel,
 * forwards permission, speech and role results to the view model, and routes every hardware key
 * and scroll event through its own dispatchers before any view sees them. Key handling is a small
 * state machine made of heldKeyCodes, the Super latch with its 5-second expiry job, an 800 ms
 * long-press job and a chord flag. Lifecycle, focus-loss, new-intent, Home and Escape paths all
 * reset that state, so a stale modifier does not carry over. dispatchKeyEvent tries, in order:
 * key-test logging, Home/Escape, the Super key itself, search-list and prompt editing keys, dial
 * digits, workspace navigation, Super shortcuts, and finally plain typing into the prompt.
 */
package org.velvador.launcher

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.velvador.launcher.model.SuperKeyOption
import org.velvador.launcher.ui.LauncherScreen
import org.velvador.launcher.ui.LauncherViewModel

/**
 * The public methods are reachable through the companion's instance reference. onCreate sets it,
 * and onDestroy clears it only while it still points at this object, so a newer activity's
 * reference survives an older one's destruction.
 */
class MainActivity : ComponentActivity() {
    /**
     * On Q and later, asks RoleManager for the home role only when the role exists and is not yet
     * held, and returns right after launching that request. In every other case (older system,
     * missing service, role unavailable, or role already held) it falls through to
     * openHomeSettings.
     */
    fun requestDefaultHomeRole() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(android.app.role.RoleManager::class.java)
            if (roleManager != null && roleManager.isRoleAvailable(android.app.role.RoleManager.ROLE_HOME)) {
                if (!roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_HOME)) {
                    val intent = roleManager.createRequestRoleIntent(android.app.role.RoleManager.ROLE_HOME)
                    roleRequestLauncher.launch(intent)
                    return
                }
            }
        }
        // Fall back to the home settings screen
        openHomeSettings()
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
     * Example: " 555 1234 " is trimmed to "555 1234" and encoded into tel:555%201234. Any
     * exception while building or starting the intent becomes a short toast carrying its message.
     */
    fun dialPhoneNumber(phoneNumber: String) {
        try {
            // Trim and URI-encode the number before building the tel: URI
            val sanitizedTelUri = android.net.Uri.parse("tel:" + android.net.Uri.encode(phoneNumber.trim()))
            // NEW_TASK starts the dialer in its own task rather than stacking it on the launcher's
            // task.
            val intent = android.content.Intent(android.content.Intent.ACTION_DIAL, sanitizedTelUri).apply {
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(this, "Could not open dialer: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hides or shows only the status bar through the compat insets controller; while hidden, a
     * swipe reveals it transiently. Below R the FLAG_FULLSCREEN window flag is also set or cleared
     * so those releases behave the same. Called from onCreate and on every onResume with the
     * current user setting.
     */
    fun applyStatusBarVisibility(hide: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (hide) {
            controller.hide(androidx.core.view.WindowInsetsCompat.Type.statusBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        } else {
            controller.show(androidx.core.view.WindowInsetsCompat.Type.statusBars())
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
    }
    /**
     * Registered in a property initializer so the launcher exists before the activity is created,
     * as registerForActivityResult requires. Only RESULT_OK with data is used. The first
     * recognition hypothesis is taken, and blank or missing text is dropped instead of reaching
     * onVoiceInputResult.
     */
    private val speechLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                val spokenText = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
                if (!spokenText.isNullOrBlank()) {
                    viewModel.onVoiceInputResult(spokenText)
                }
            }
        }
    /**
     * The callback is empty; this launcher only lets requestDefaultHomeRole start the system role
     * dialog.
     */
    private val roleRequestLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    /**
     * Granted or not, only the view model's permission snapshot is refreshed; the microphone
     * request has no one-shot callback.
     */
    private val microphonePermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            viewModel.refreshPermissionsState()
        }
    /**
     * The view model records the result and refreshes its snapshot before the caller's onGranted
     * runs and contacts load. The callback slot is cleared on every result, granted or denied, so
     * a later request never runs a stale callback.
     */
    private val contactsPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            viewModel.onContactsPermissionResult(isGranted)
            viewModel.refreshPermissionsState()
            if (isGranted) {
                onContactsPermissionGrantedCallback?.invoke()
                viewModel.loadContacts()
            }
            onContactsPermissionGrantedCallback = null
        }
    /**
     * Same shape as the contacts launcher. A denial writes a guidance message into the view
     * model's log instead of loading anything.
     */
    private val smsPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            viewModel.onSmsPermissionResult(isGranted)
            viewModel.refreshPermissionsState()
            if (isGranted) {
                onSmsPermissionGrantedCallback?.invoke()
            } else {
                viewModel.logSystemMessage("SMS restricted by Android policy. Sideload fix: Settings -> Apps -> Velvador Launcher -> 3 dots (\u22ee) -> 'Allow restricted settings', or: adb shell pm grant org.velvador.launcher android.permission.SEND_SMS")
            }
            onSmsPermissionGrantedCallback = null
        }
    /**
     * On grant, calendar events are refreshed right after the caller's callback has run.
     */
    private val calendarPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            viewModel.onCalendarPermissionResult(isGranted)
            viewModel.refreshPermissionsState()
            if (isGranted) {
                onCalendarPermissionGrantedCallback?.invoke()
                viewModel.refreshCalendarEvents()
            }
            onCalendarPermissionGrantedCallback = null
        }
    /**
     * Receives the batch request from requestAllPermissions. Only contacts, SMS and calendar are
     * read from the result map, and a missing key counts as denied through the == true comparison.
     * Microphone and call results show up only through refreshPermissionsState, and no
     * per-permission callback is run.
     */
    private val allPermissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val contactsGranted = results[Manifest.permission.READ_CONTACTS] == true
            val smsGranted = results[Manifest.permission.SEND_SMS] == true
            val calendarGranted = results[Manifest.permission.READ_CALENDAR] == true
            viewModel.onContactsPermissionResult(contactsGranted)
            viewModel.onSmsPermissionResult(smsGranted)
            viewModel.onCalendarPermissionResult(calendarGranted)
            viewModel.refreshPermissionsState()
            if (contactsGranted) {
                viewModel.loadContacts()
            }
            if (calendarGranted) {
                viewModel.refreshCalendarEvents()
            }
            if (!smsGranted) {
                viewModel.logSystemMessage("SMS restricted by Android policy. Sideload fix: Settings -> Apps -> Velvador Launcher -> 3 dots (\u22ee) -> 'Allow restricted settings', or: adb shell pm grant org.velvador.launcher android.permission.SEND_SMS")
            }
        }
    
    /**
     * Single-slot callbacks. A second request made before the first result arrives overwrites the
     * earlier callback, which then never runs.
     */
    private var onContactsPermissionGrantedCallback: (() -> Unit)? = null
    private var onSmsPermissionGrantedCallback: (() -> Unit)? = null
    private var onCalendarPermissionGrantedCallback: (() -> Unit)? = null
    
    /**
     * Activity-scoped view model from the viewModels delegate. It outlives configuration changes,
     * so uiState snapshots read here reflect state kept across recreation.
     */
    private val viewModel: LauncherViewModel by viewModels()
    
    // Stateful super key detection: tracks held key and scan codes across dispatchKeyEvent calls
    private val heldKeyCodes = mutableSetOf<Int>()

    // Dynamic App Discovery: BroadcastReceiver for package events
    private val packageChangeReceiver = object : android.content.BroadcastReceiver() {
        // Every add, remove or replace broadcast triggers a full refreshApps. The package name
        // from the package: URI is only logged, and any other action is ignored.
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REMOVED,
                Intent.ACTION_PACKAGE_REPLACED -> {
                    // schemeSpecificPart of a package: URI is the bare package name, or null when
                    // the intent carries no data.
                    val pkgName = intent.data?.schemeSpecificPart
                    android.util.Log.i("VelvadorLauncher", "Package event (${intent.action}): $pkgName")
                    viewModel.refreshApps()
                }
            }
        }
    }

    private var isActivityResumed = false
    private var lastPauseUptimeMillis: Long = 0L
    /**
     * Uptime of the last scroll step that passed the throttle; dispatchGenericMotionEvent allows
     * at most one step per 100 ms.
     */
    private var lastScrollTime = 0L

    /**
     * Asks for five permissions in one system dialog, and the answers arrive together in
     * allPermissionsLauncher.
     */
    fun requestAllPermissions() {
        allPermissionsLauncher.launch(
            arrayOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CALENDAR
            )
        )
    }

    fun requestMicrophonePermission() {
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * onGranted is stored before launching so the result callback can find it. The empty default
     * lets callers that only need the state refresh omit it.
     */
    fun requestContactsPermission(onGranted: () -> Unit = {}) {
        onContactsPermissionGrantedCallback = onGranted
        contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }

    fun requestSmsPermission(onGranted: () -> Unit = {}) {
        onSmsPermissionGrantedCallback = onGranted
        smsPermissionLauncher.launch(Manifest.permission.SEND_SMS)
    }

    fun requestCalendarPermission(onGranted: () -> Unit = {}) {
        onCalendarPermissionGrantedCallback = onGranted
        calendarPermissionLauncher.launch(Manifest.permission.READ_CALENDAR)
    }

    /**
     * Tries the usage-access screen scoped to this package first. If that cannot be started it
     * opens the general screen, and only when both fail does it show a toast.
     */
    fun requestUsageAccess() {
        try {
            val intent = android.content.Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                data = android.net.Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Exception) {
            try {
                // Fall back to the general usage access screen if the package URI fails
                val intent = android.content.Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                startActivity(intent)
            } catch (ex: Exception) {
                android.widget.Toast.makeText(this, "Could not open Usage Access settings: ${ex.message}", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published before any other setup, so the activity is reachable as soon as creation
        // begins.
        instance = this

        // 0a. Register BroadcastReceiver for package install/uninstall events
        val packageFilter = android.content.IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        }
        // The filter needs the package data scheme because package broadcasts carry a package:
        // URI; without it none of the three actions would match. The receiver is unregistered
        // again in onDestroy.
        ContextCompat.registerReceiver(
            this,
            packageChangeReceiver,
            packageFilter,
            ContextCompat.RECEIVER_EXPORTED
        )

        // 0b. Edge-to-edge handling
        enableEdgeToEdge()
        // On P and later the window may draw into short-edge display cutouts, matching the
        // edge-to-edge layout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // 1. Initial home state backgrounds
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // A transparent background together with FLAG_SHOW_WALLPAPER lets the system wallpaper
        // show behind the Compose content.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER,
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
        )
        
        // Apply the user's status bar visibility setting
        applyStatusBarVisibility(viewModel.uiState.value.userSettings.hideSystemStatusBar)

        // 3. Soft input mode
        // Detect a physical keyboard: QWERTY configuration, a Q key, or a Titan model
        val hasPhysicalKeyboard = resources.configuration.keyboard == android.content.res.Configuration.KEYBOARD_QWERTY ||
                                  android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_Q) ||
                                  Build.MODEL.contains("Titan", ignoreCase = true)
        // With a physical keyboard the mode is ALWAYS_HIDDEN | ADJUST_NOTHING, so the layout never
        // shrinks. Without one it is ALWAYS_HIDDEN | ADJUST_RESIZE, so the window resizes when the
        // on-screen keyboard appears. onResume repeats the same computation.
        val softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                if (hasPhysicalKeyboard) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        window.setSoftInputMode(softInputMode)

        // 4. Set Compose Content
        setContent {
            // The voice lambda routes to startVoiceRecognition, whose result comes back through
            // speechLauncher to the view model.
            LauncherScreen(
                viewModel = viewModel,
                onStartVoiceRecognition = {
                    startVoiceRecognition()
                }
            )
        }

        // 5. Handle a shortcut pin request that started the activity
        intent?.let { handlePinShortcutIntent(it) }
    }

    /**
     * Handles ACTION_CONFIRM_PIN_SHORTCUT by accepting the LauncherApps pinning request
     * and passing the resulting ShortcutInfo to the view model.
     */
    private fun handlePinShortcutIntent(intent: Intent?): Boolean {
        // Returns true only when the request was accepted and handed to the view model. Every
        // early exit returns false: another action, no LauncherApps service, no request, a
        // non-shortcut type, an invalid request, or a null ShortcutInfo. onNewIntent then treats
        // the intent as an ordinary home press.
        if (intent?.action != android.content.pm.LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT) return false

        val launcherApps = getSystemService(Context.LAUNCHER_APPS_SERVICE) as? android.content.pm.LauncherApps ?: return false
        val request = launcherApps.getPinItemRequest(intent) ?: return false

        if (request.requestType != android.content.pm.LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) return false
        if (!request.isValid) return false

        // ShortcutInfo is read before accept, so a request without one is never accepted.
        val shortcutInfo = request.shortcutInfo ?: return false

        // Accept the pinning request to let the system bind the shortcut
        val accepted = request.accept()

        // accept can return false, in which case nothing is added and the caller falls back to
        // home handling.
        if (accepted) {
            viewModel.addPinnedShortcut(shortcutInfo, launcherApps)
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        isActivityResumed = true
        
        // Reset key state left over from before the pause
        heldKeyCodes.clear() // Explicitly clear stale modifiers
        unlatchSuper()       // Reset all stateful super-key branches
        // Cancelling the job stops a long-press timer started before the pause from opening the
        // launcher after the return. Clearing both flags lets the next Super release toggle the
        // latch normally.
        superKeyLongPressJob?.cancel()
        superKeyLongPressJob = null
        isSuperKeyLongPressed = false
        chordExecutedWhileSuperHeld = false
        
        // Re-applied because onCreate read only a snapshot of the setting, which may have changed
        // while the activity was away.
        applyStatusBarVisibility(viewModel.uiState.value.userSettings.hideSystemStatusBar)

        // Diagnostic logging for debug verification
        val currentSettings = viewModel.uiState.value.userSettings
        val currentSuper = currentSettings.superKey
        val currentShortcuts = currentSettings.customAppShortcuts
        android.util.Log.i("VelvadorKey", "onResume: superKey=$currentSuper shortcuts=$currentShortcuts")
        

        // Start with an empty prompt
        viewModel.onPromptChange("")
        viewModel.refreshApps() // Ensure we pick up any newly installed apps
        // Workspace 4 is the one the key and scroll handlers treat as the notification view, so
        // its alerts are refreshed only while it is showing.
        if (viewModel.uiState.value.activeWorkspace == 4) {
            viewModel.refreshNotifications() // Ensure active notification alerts are refreshed immediately
        }
        // On a return from the background, onNewIntent runs before onResume while wasStopped is
        // still true. Clearing it here is what lets onNewIntent tell a Home press in the
        // foreground from one that brings the launcher back.
        wasStopped = false // Reset explicit background tracker

        // Check contacts permission when resuming to update contacts dynamically
        viewModel.checkContactsPermission()
        viewModel.refreshPermissionsState()
        // Alarms and calendar events are reloaded on every resume, so changes made in other apps
        // appear without a restart.
        viewModel.refreshAlarms()
        viewModel.refreshCalendarEvents()

        
        // Re-apply the soft input mode
        val hasPhysicalKeyboard = resources.configuration.keyboard == android.content.res.Configuration.KEYBOARD_QWERTY ||
                                  android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_Q) ||
                                  Build.MODEL.contains("Titan", ignoreCase = true)
        // Same computation as onCreate, repeated because the keyboard configuration can change
        // while the activity is paused.
        val softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                if (hasPhysicalKeyboard) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        window.setSoftInputMode(softInputMode)
    }

    override fun onPause() {
        super.onPause()
        isActivityResumed = false
        lastPauseUptimeMillis = SystemClock.uptimeMillis()
        
        // A pause drops only the long-press state; heldKeyCodes and the latch are cleared by
        // onResume and by focus loss.
        superKeyLongPressJob?.cancel()
        superKeyLongPressJob = null
        isSuperKeyLongPressed = false
        chordExecutedWhileSuperHeld = false
    }

    /**
     * Set by onStop and cleared by onResume and onNewIntent. A true value at onNewIntent means the
     * activity went to the background after it last resumed.
     */
    private var wasStopped = false
    override fun onStop() {
        super.onStop()
        wasStopped = true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        
        // When focus leaves the activity, clear held keys and latched modifiers
        // so stale keys don't trigger the launcher on return.
        if (!hasFocus) {
            heldKeyCodes.clear()
            unlatchSuper()
            // Cancelling here covers a Super key held while a dialog or another window takes
            // focus, so the 800 ms job cannot fire unseen.
            superKeyLongPressJob?.cancel()
            superKeyLongPressJob = null
            isSuperKeyLongPressed = false
            chordExecutedWhileSuperHeld = false
        }
    }

    fun hideKeyboard() {
        // Uses the focused view's token, or the decor view's when nothing has focus, so the call
        // always has a window token.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val view = currentFocus ?: window.decorView
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val view = currentFocus ?: window.decorView
        // The request is posted so it runs after the current event finishes. SHOW_IMPLICIT marks
        // it as not explicitly requested by the user, so the input method may ignore it.
        view.post {
            imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent instead of the one that created the
        // activity.
        setIntent(intent)
        
        // Clear held modifier state on any new intent
        heldKeyCodes.clear()
        unlatchSuper()
        superKeyLongPressJob?.cancel()
        superKeyLongPressJob = null
        isSuperKeyLongPressed = false
        chordExecutedWhileSuperHeld = false
        // Every new intent resets all Super and long-press state and hides the keyboard before
        // deciding between a pinned shortcut and a home press.
        hideKeyboard()
        
        // Handle ACTION_CONFIRM_PIN_SHORTCUT (user pinned a shortcut from a third-party app)
        if (handlePinShortcutIntent(intent)) {
            wasStopped = false // Reset
            return
        }
        
        // keepApp is true unless the activity was stopped since the last resume
        val keepApp = !wasStopped
        wasStopped = false // Reset for next event

        // Example: Home pressed while the launcher is already in front leaves wasStopped false, so
        // keepApp is true. Home pressed from another app arrives after onStop, so keepApp is
        // false.
        viewModel.handleHomeButton(keepApp)
    }

    /**
     * Launches the system recognizer with a free-form model and a fixed prompt. The first result
     * returns through speechLauncher to onVoiceInputResult. launch throws when no activity handles
     * the action, and that becomes a toast.
     */
    fun startVoiceRecognition() {
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                putExtra(RecognizerIntent.EXTRA_PROMPT, "Ask AI Agent...")
            }
            speechLauncher.launch(intent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(
                this,
                "Voice recognition not available on device: ${e.message}",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only if it still points here, so a newer activity created before this one is
        // destroyed keeps its reference.
        if (instance === this) {
            instance = null
        }
        try {
            // unregisterReceiver throws for a receiver that is not registered, so the exception is
            // swallowed.
            unregisterReceiver(packageChangeReceiver)
        } catch (e: Exception) {
            // Ignore if not registered
        }
        // Both jobs also belong to lifecycleScope, which is cancelled at destroy; cancelling them
        // here makes the order explicit.
        unlatchJob?.cancel()
        superKeyLongPressJob?.cancel()
        superKeyLongPressJob = null
    }

    /**
     * Tries the home-app chooser, then the default-apps screen, and shows a toast only when both
     * intents fail to start.
     */
    fun openHomeSettings() {
        try {
            val intent = Intent(android.provider.Settings.ACTION_HOME_SETTINGS)
            startActivity(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                startActivity(intent)
            } catch (ex: Exception) {
                android.widget.Toast.makeText(this, "Could not open Default Home settings: ${ex.message}", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Tries the physical-keyboard settings first, then the general input-method settings, and
     * shows a toast only when both fail.
     */
    fun openKeyboardSettings() {
        try {
            val intent = Intent(android.provider.Settings.ACTION_HARD_KEYBOARD_SETTINGS)
            startActivity(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS)
                startActivity(intent)
            } catch (ex: Exception) {
                android.widget.Toast.makeText(this, "Could not open Keyboard settings: ${ex.message}", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Checks if the given key code corresponds to the configured Super Key mapping.
     */
    private fun isSuperKey(keyCode: Int, option: SuperKeyOption, scanCode: Int = 0): Boolean {
        // Compares against the list for the selected option, by key code and, for some options, by
        // scan code. scanCode defaults to 0, which no list contains, so callers that pass only a
        // code match on key codes alone. This is how the heldKeyCodes scan compares stored scan
        // codes against the key-code entries.
        return when (option) {
            SuperKeyOption.ALT -> keyCode == android.view.KeyEvent.KEYCODE_ALT_LEFT || keyCode == android.view.KeyEvent.KEYCODE_ALT_RIGHT || keyCode == 411 || keyCode == 412 || keyCode == 56 || scanCode == 56
            SuperKeyOption.SYM -> keyCode == android.view.KeyEvent.KEYCODE_SYM || keyCode == 94 || keyCode == 95 || keyCode == 109 || keyCode == 405 || keyCode == 253 || scanCode == 253 || keyCode == 253
            SuperKeyOption.CTRL -> keyCode == android.view.KeyEvent.KEYCODE_CTRL_LEFT || keyCode == android.view.KeyEvent.KEYCODE_CTRL_RIGHT || scanCode == 29 || scanCode == 97
            SuperKeyOption.SHIFT -> keyCode == android.view.KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == android.view.KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == 409 || keyCode == 410 || keyCode == 42 || keyCode == 54 || scanCode == 42 || scanCode == 54
            SuperKeyOption.FN -> keyCode == 119 || keyCode == 119 || keyCode == 131 || keyCode == 142 || keyCode == 264 || keyCode == 187 || scanCode == 251 || keyCode == 251
            SuperKeyOption.META -> keyCode == android.view.KeyEvent.KEYCODE_META_LEFT || keyCode == android.view.KeyEvent.KEYCODE_META_RIGHT || scanCode == 125 || scanCode == 126
        }
    }

    /**
     * True for the configured super key, the SYM key, or SEARCH.
     */
    private fun isFunctionOrSymKey(event: android.view.KeyEvent, option: SuperKeyOption): Boolean {
        // Because SEARCH and the SYM list count alongside the configured key, those keys also take
        // the Super-key path in dispatchKeyEvent whatever option is chosen.
        return isSuperKey(event.keyCode, option, event.scanCode) ||
               isSuperKey(event.keyCode, SuperKeyOption.SYM, event.scanCode) ||
               event.keyCode == android.view.KeyEvent.KEYCODE_SEARCH
    }

    /**
     * Checks if the Super key is currently physically held by the user or confirmed inside the provided KeyEvent.
     */
    private fun isHoldingSuper(option: SuperKeyOption, event: android.view.KeyEvent? = null): Boolean {
        // 1. Hardware meta state flags of the event
        if (event != null) {
            // With an event, the option's meta flag or listed codes return true at once, and SYM
            // is always accepted. If the event shows no meta flag at all, the result is false
            // without looking at heldKeyCodes. Otherwise, or when called without an event (as the
            // latch expiry job does), the held set is scanned. Example: option CTRL, an event with
            // only Alt pressed, and a held Ctrl code give true through the set.
            val hardwareMetaActive = when(option) {
                SuperKeyOption.ALT -> event.isAltPressed || event.keyCode == 411 || event.keyCode == 412 || event.scanCode == 56
                SuperKeyOption.SYM -> event.isSymPressed || event.keyCode == 405 || event.scanCode == 253
                SuperKeyOption.CTRL -> event.isCtrlPressed
                SuperKeyOption.SHIFT -> event.isShiftPressed || event.keyCode == 409 || event.keyCode == 410 || event.scanCode == 42 || event.scanCode == 54
                SuperKeyOption.FN -> event.isFunctionPressed || event.keyCode == 251 || event.scanCode == 251
                SuperKeyOption.META -> event.isMetaPressed
            }
            if (hardwareMetaActive) return true
            // Always check for the SYM key as well
            if (event.isSymPressed || event.keyCode == 405 || event.scanCode == 253) return true
            // Without any hardware modifier in the event, nothing is held
            if (!event.isAltPressed && !event.isCtrlPressed && !event.isMetaPressed && !event.isSymPressed && !event.isFunctionPressed && !event.isShiftPressed) return false
        }
        // 2. Check held keys tracking set for instantaneous overlaps
        for (heldCode in heldKeyCodes) {
            if (isSuperKey(heldCode, option)) return true
            // Always cross-check SYM
            if (isSuperKey(heldCode, SuperKeyOption.SYM)) return true
        }
        return false
    }

    /**
     * Checks if ANY hardware modifier key is active in this event, regardless of the configured super key
     */
    private fun isAnyHardwareModifierActive(event: android.view.KeyEvent): Boolean {
        // Reduces to whether any of the Alt, Ctrl, Meta, Function or Sym meta flags is set. The
        // guard returns false when none is, and any set flag makes the final expression true.
        // Shift alone does not count.
        if (!event.isAltPressed && !event.isCtrlPressed && !event.isMetaPressed && !event.isFunctionPressed && !event.isSymPressed) {
            return false
        }
        return event.isAltPressed || event.isCtrlPressed || event.isMetaPressed || event.isFunctionPressed || event.isSymPressed || 
               event.keyCode == 405 || event.scanCode == 253 || event.keyCode == 411 || event.keyCode == 412 || event.scanCode == 56
    }

    /**
     * Set by a tap of the Super key. While true, the next shortcut key acts as a Super chord even
     * though no modifier is held.
     */
    private var isSuperLatched: Boolean = false
    /**
     * Expiry coroutine started by armSuperLatch; cancelled by unlatchSuper and onDestroy.
     */
    private var unlatchJob: Job? = null
    /**
     * Key code whose down started typing into the prompt, so its matching up can be consumed. Only
     * one code is remembered at a time.
     */
    private var keyInitiatedTyping: Int? = null
    /**
     * True once the 800 ms long-press job has fired, so the following key-up does not also toggle
     * the latch.
     */
    private var isSuperKeyLongPressed = false
    /**
     * Pending long-press coroutine started on the first down of the Super key.
     */
    private var superKeyLongPressJob: Job? = null
    /**
     * Set when another key goes down while Super is held. The Super key-up then ends the chord
     * instead of toggling the latch.
     */
    private var chordExecutedWhileSuperHeld = false

    /**
     * Every path that leaves Super mode goes through here, keeping the local flag, the expiry job
     * and the view model's isSuperActive in step.
     */
    private fun unlatchSuper() {
        isSuperLatched = false
        unlatchJob?.cancel()
        unlatchJob = null
        viewModel.setSuperActive(false)
    }

    /**
     * Latches Super and restarts the expiry timer; cancelling the previous job first gives each
     * arming a full 5 seconds. Example: a tap at 0 ms with no key pressed by 5000 ms and no Super
     * code in heldKeyCodes lets the job clear the latch. If a matching code is still held, the
     * latch stays on and no new timer starts. The label only feeds the log line.
     */
    private fun armSuperLatch(superKeyLabel: String) {
        isSuperLatched = true
        viewModel.setSuperActive(true)
        unlatchJob?.cancel()
        unlatchJob = lifecycleScope.launch {
            kotlinx.coroutines.delay(5000)
            if (isSuperLatched) {
                val superOption = viewModel.uiState.value.userSettings.superKey
                if (!isHoldingSuper(superOption)) {
                    isSuperLatched = false
                    viewModel.setSuperActive(false)
                }
            }
        }
        viewModel.logSystemMessage("[$superKeyLabel] Armed (Press key...)")
    }

    /**
     * Core key dispatcher:
     * Intercepts key events before they reach child composables,
     * so Super chorded shortcuts are handled here.
     */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // 0. Snapshot settings and key details for logging
        val activeSettings = viewModel.uiState.value.userSettings
        // Uppercase letter or digit for the physical key, used by the Super shortcut matchers
        // below; null for any other key.
        val keyCharCode = resolvePhysicalChar(event)
        val actionCode = event.action // 0 for Down, 1 for Up
        val keyCodeValue = event.keyCode
        val scanCode = event.scanCode
        val hasAlt = event.isAltPressed
        val hasSym = event.isSymPressed
        android.util.Log.i("VelvadorKey", "dispatchKeyEvent: action=$actionCode keyCode=$keyCodeValue scanCode=$scanCode resolved=$keyCharCode alt=$hasAlt sym=$hasSym latched=$isSuperLatched held=$heldKeyCodes")

        // 0b. Key test mode: log every key event and swallow it
        if (isKeyTestMode) {
            // While the flag is on, every event is swallowed, Home included. Only an Escape down
            // clears the flag, and that Escape is consumed as well.
            val action = if (event.action == android.view.KeyEvent.ACTION_DOWN) "DOWN" else "UP"
            val keyName = android.view.KeyEvent.keyCodeToString(event.keyCode)
            viewModel.logSystemMessage("[KEYTEST $action] Code=$keyCodeValue ($keyName) Scan=$scanCode Resolved=$keyCharCode Alt=$hasAlt Sym=$hasSym")
            if (event.keyCode == android.view.KeyEvent.KEYCODE_ESCAPE && event.action == android.view.KeyEvent.ACTION_DOWN) {
                isKeyTestMode = false
                viewModel.logSystemMessage("Key Test Mode Ended.")
            }
            // Override standard behaviors while in test mode
            return true
        }

        // Home keys (HOME, MOVE_HOME) and Escape
        if (event.keyCode == android.view.KeyEvent.KEYCODE_HOME || event.keyCode == android.view.KeyEvent.KEYCODE_MOVE_HOME) {
            // Down and up are both consumed so neither the system nor child views see Home or
            // Escape; only the down does the work. These keys return before held-key tracking, so
            // their codes never enter heldKeyCodes.
            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                // Clear lingering super modifiers on Home, as onNewIntent does
                heldKeyCodes.clear()
                unlatchSuper()
                hideKeyboard()
                
                // Passes true as keepApp, as a press with the launcher in front would, instead of
                // deriving it from wasStopped as onNewIntent does.
                viewModel.handleHomeButton(true)
            }
            return true
        } else if (event.keyCode == android.view.KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                heldKeyCodes.clear()
                unlatchSuper()
                hideKeyboard()
                // Escape closes every modal rather than only clearing the prompt.
                viewModel.dismissAllModalsAndReturnHome()
            }
            return true
        }

        // 0c. Track held key codes for stateful super key detection
        // Both keyCode and scanCode are tracked.
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            // Scan codes go into the same set as key codes and are later compared as key codes by
            // isSuperKey. A scan code of 0 is not stored.
            heldKeyCodes.add(event.keyCode)
            if (event.scanCode > 0) heldKeyCodes.add(event.scanCode)
        } else if (event.action == android.view.KeyEvent.ACTION_UP) {
            heldKeyCodes.remove(event.keyCode)
            if (event.scanCode > 0) heldKeyCodes.remove(event.scanCode)
        }
        // Clear tracking once no modifier is pressed
        if (!event.isAltPressed && !event.isCtrlPressed && !event.isMetaPressed && !event.isFunctionPressed && !event.isSymPressed) {
            // Example: an Alt down adds Alt's codes. A later event with none of the five flags
            // empties the set even if a key-up was missed, so stale codes do not persist.
            heldKeyCodes.clear()
        }

        // Snapshot taken once for this event. Some later steps re-read uiState to see changes made
        // earlier in the same call.
        val state = viewModel.uiState.value
        // Also computed in dispatchGenericMotionEvent and, with more conditions, in onBackPressed.
        // While any overlay is open, most navigation and typing below is skipped.
        val isOverlayOpen = state.showAppLauncher || state.showRofi || state.showThemePicker ||
                            state.showKeybindings || state.showFirstRunSetup || state.showAppDrawer || state.assigningShortcutApp != null


        // 0d. A non-super key press cancels the long-press timer and marks a chord
        if (!isFunctionOrSymKey(event, activeSettings.superKey) && event.action == android.view.KeyEvent.ACTION_DOWN) {
            // Any other key going down cancels the long-press timer, so holding Super and pressing
            // another key within 800 ms never opens the launcher.
            superKeyLongPressJob?.cancel()
            superKeyLongPressJob = null
            
            val isHoldingSuperKey = isHoldingSuper(activeSettings.superKey, event)
            if (isHoldingSuperKey) {
                chordExecutedWhileSuperHeld = true
            }
        }

        // 2. Exact Super key mapping triggers
        val isSpecialKey = isFunctionOrSymKey(event, activeSettings.superKey)
        // Three cases. At home with nothing focused, the key is handled entirely here. In a
        // focused prompt it passes through as a normal modifier. Under an overlay, only the real
        // Super or SYM key toggles the latch.
        if (isSpecialKey) {
            val isTyping = state.isPromptFocused
            if (!isTyping && !isOverlayOpen) {
                if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                    // Only the first down starts the timer; auto-repeat downs are consumed without
                    // restarting it.
                    if (event.repeatCount == 0) {
                        isSuperKeyLongPressed = false
                        chordExecutedWhileSuperHeld = false
                        superKeyLongPressJob?.cancel()
                        // Example: holding Super for 800 ms lets the job mark the long press,
                        // vibrate and open the launcher, and the key-up then only clears the flag.
                        // Releasing at 300 ms cancels the job, and the up toggles the latch.
                        superKeyLongPressJob = lifecycleScope.launch {
                            kotlinx.coroutines.delay(800)
                            isSuperKeyLongPressed = true
                            window.decorView.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
                            viewModel.openAppLauncher()
                        }
                    }
                    return true
                } else if (event.action == android.view.KeyEvent.ACTION_UP) {
                    superKeyLongPressJob?.cancel()
                    superKeyLongPressJob = null

                    if (isSuperKeyLongPressed) {
                        isSuperKeyLongPressed = false
                        return true
                    }

                    // A chord already ran while Super was held, so the release ends it without
                    // latching.
                    if (chordExecutedWhileSuperHeld) {
                        chordExecutedWhileSuperHeld = false
                        return true
                    }

                    // Toggle latch
                    if (isSuperLatched) {
                        unlatchSuper()
                        viewModel.logSystemMessage("[${activeSettings.superKey.label}] Disengaged")
                    } else {
                        armSuperLatch(activeSettings.superKey.label)
                    }
                    return true
                }
                // Any other action on this key, such as ACTION_MULTIPLE, is swallowed too.
                return true
            } else if (isTyping) {
                // Inside text prompt, let keys act as standard symbol/Alt modifiers
                return super.dispatchKeyEvent(event)
            } else if (isOverlayOpen) {
                // If an overlay is open, only the super and SYM keys are handled here
                if (!isSuperKey(event.keyCode, activeSettings.superKey, event.scanCode) && !isSuperKey(event.keyCode, SuperKeyOption.SYM, event.scanCode)) {
                    // SEARCH reaches this branch through isFunctionOrSymKey but is passed on to
                    // the overlay here.
                    return super.dispatchKeyEvent(event)
                }
                // Super / Sym clicks inside modal still toggle!
                if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    // Under an overlay the latch toggles on the first key-down rather than on
                    // release, and no long-press timer is started.
                    if (isSuperLatched) {
                        unlatchSuper()
                        viewModel.logSystemMessage("[${activeSettings.superKey.label}] Disengaged")
                    } else {
                        armSuperLatch(activeSettings.superKey.label)
                    }
                }
                return true
            }
        }

        // 3. Velvador Unified Active Query & Super-Arrow Navigation
        val isHardwareModifierActive = isAnyHardwareModifierActive(event)
        // Super counts as active when latched, when held according to isHoldingSuper, when any
        // hardware modifier flag is set, or when the view model already reports isSuperActive.
        // Every navigation block below requires it to be false.
        val isSuperActiveQuery = isSuperLatched || isHoldingSuper(activeSettings.superKey, event) ||
                                 isHardwareModifierActive || viewModel.uiState.value.isSuperActive
        
        // State diagnostic logging for debug verification
        android.util.Log.i("VelvadorKey", "dispatchKeyEvent: isSpecialKey=$isSpecialKey isSuper=$isSuperActiveQuery isHoldingSuper=${isHoldingSuper(activeSettings.superKey, event)} isHardwareModifier=$isHardwareModifierActive")

        // Rofi vertical navigations in ranked search results
        if (!isSuperActiveQuery && !isOverlayOpen && state.searchItems.isNotEmpty()) {
            // Search-result navigation is checked first, so while results exist, Enter submits the
            // prompt here and the prompt-editing block never sees it.
            when (event.keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_UP, android.view.KeyEvent.KEYCODE_PAGE_UP -> {
                    if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.navigateSearchList(-1)
                    return true
                }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.KEYCODE_PAGE_DOWN -> {
                    if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.navigateSearchList(1)
                    return true
                }
                android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER, android.view.KeyEvent.KEYCODE_DPAD_CENTER -> {
                    if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.onPromptSubmit()
                    return true
                }
            }
        }

        // Prompt submission and editing keys (Chat Panel/Search Bar)
        if (!isSuperActiveQuery && !isOverlayOpen && state.promptText.isNotEmpty()) {
            // The prompt is edited here rather than by the text field. Space appends one space,
            // and both delete keys remove the last character of the text.
            when (event.keyCode) {
                android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER, android.view.KeyEvent.KEYCODE_DPAD_CENTER -> {
                    if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                        viewModel.onPromptSubmit()
                    }
                    return true
                }
                android.view.KeyEvent.KEYCODE_SPACE -> {
                    if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                        viewModel.onPromptChange("${state.promptText} ")
                    }
                    return true
                }
                android.view.KeyEvent.KEYCODE_FORWARD_DEL, android.view.KeyEvent.KEYCODE_DEL -> {
                    if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                        viewModel.onPromptChange(state.promptText.dropLast(1))
                    }
                    return true
                }
            }
        }

        // Rofi Hardware Keypad Dial Interception
        if (!isSuperActiveQuery && !isOverlayOpen && org.velvador.launcher.ui.DialInputHelper.isDialMode(state.promptText)) {
            // mapPhysicalKeyToDialDigit decides which keys become dial characters, and keys it
            // maps to null fall through to later handlers. Example: prompt "dial" plus a key
            // mapped to 5 becomes "dial 5", and "dial 5" plus 0 becomes "dial 50".
            val plainChar = org.velvador.launcher.ui.DialInputHelper.mapPhysicalKeyToDialDigit(event)
            if (plainChar != null) {
                if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                    // Normalize prompt text to ensure valid space separator after prefix
                    val newText = when {
                        state.promptText.equals("dial", ignoreCase = true) -> "dial $plainChar"
                        state.promptText.equals(":dial", ignoreCase = true) -> ":dial $plainChar"
                        else -> "${state.promptText}$plainChar"
                    }
                    viewModel.onPromptChange(newText)
                }
                return true // fully intercepted
            }
        }

        // With a blank prompt the arrows drive the home view. Workspace 4 moves through
        // notification groups and items; every other workspace moves the carousel.
        if (!isSuperActiveQuery && !isOverlayOpen && state.promptText.isBlank()) {
            if (state.activeWorkspace == 4) {
                // Notification center navigation
                when (keyCodeValue) {
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.KEYCODE_PAGE_DOWN -> {
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.navigateNotificationGroup(1)
                        return true
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_UP, android.view.KeyEvent.KEYCODE_PAGE_UP -> {
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.navigateNotificationGroup(-1)
                        return true
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.navigateNotificationItem(1)
                        return true
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.navigateNotificationItem(-1)
                        return true
                    }
                    android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER, android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_SPACE -> {
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.launchHighlightedNotification()
                        return true
                    }
                    android.view.KeyEvent.KEYCODE_DEL, android.view.KeyEvent.KEYCODE_FORWARD_DEL -> {
                        // Delete dismisses the highlighted notification instead of editing text,
                        // because this branch only runs while the prompt is blank.
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.dismissHighlightedNotification()
                        return true
                    }
                }
            } else {
                // Carousel navigation
                when (keyCodeValue) {
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.scrollCarouselLeft()
                        return true
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.scrollCarouselRight()
                        return true
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.scrollCarouselUp()
                        return true
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.scrollCarouselDown()
                        return true
                    }
                    android.view.KeyEvent.KEYCODE_ENTER,
                    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                    android.view.KeyEvent.KEYCODE_SPACE -> {
                        if (event.action == android.view.KeyEvent.ACTION_DOWN) viewModel.launchCenteredCarouselApp()
                        return true
                    }
                }
            }
        }

        // While the focused prompt holds text, a held modifier (not a latched Super) is left to
        // the text field, so Alt with a key types that key's symbol.
        if (event.action == android.view.KeyEvent.ACTION_DOWN && isSuperActiveQuery &&
            (!state.isPromptFocused || state.promptText.isEmpty() || isSuperLatched)) {
            // Only key-downs reach the shortcut matchers below. The first match wins, and each
            // successful match unlatches Super.
            android.util.Log.i("VelvadorKey", "SUPER IS ACTIVE: keyChar=$keyCharCode, customShortcuts=${activeSettings.customAppShortcuts}")
            
            // 3a. Custom App Shortcuts assignment matcher
            val matchingPkg = keyCharCode?.let { c ->
                activeSettings.customAppShortcuts.entries.find { (_, key) -> key.equals(c.toString(), ignoreCase = true) }?.key
            }

            // customAppShortcuts maps a package name to a key string, and the first entry whose
            // key equals the resolved character, ignoring case, is chosen. Example: {"x.y" to "m"}
            // with keyChar 'M' yields "x.y". If that package is missing from allApps, matching
            // falls through to the built-in shortcuts.
            if (matchingPkg != null) {
                val targetApp = viewModel.uiState.value.allApps.find { it.packageName == matchingPkg }
                android.util.Log.i("VelvadorKey", "Custom shortcut matched for keyChar=$keyCharCode -> pkg=$matchingPkg, targetApp=${targetApp?.label}")
                if (targetApp != null) {
                    viewModel.launchApp(targetApp)
                    unlatchSuper()
                    return true
                }
            }

            // 3b. Super+Space opens the launcher, Super+Enter a terminal
            if (event.keyCode == android.view.KeyEvent.KEYCODE_SPACE) {
                // Space resolves to no character, so it can never match a custom shortcut and
                // always reaches this branch.
                viewModel.openAppLauncher()
                unlatchSuper()
                return true
            } else if (event.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                event.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Picks the first installed app whose package or label contains one of the fixed
                // terminal substrings. Super is unlatched whether or not one is found.
                val targetApp = viewModel.uiState.value.allApps.find {
                    it.packageName.contains("termux") ||
                    it.packageName.contains("terminal") ||
                    it.label.contains("termux", ignoreCase = true) ||
                    it.label.contains("terminal", ignoreCase = true)
                }
                if (targetApp != null) {
                    viewModel.launchApp(targetApp)
                } else {
                    android.widget.Toast.makeText(this@MainActivity, "No terminal app installed (e.g. Termux)", android.widget.Toast.LENGTH_SHORT).show()
                }
                unlatchSuper()
                return true
            }

            // 3c. Fixed Super shortcuts
            if (keyCharCode == 'A') {
                // Letters are compared in uppercase because resolvePhysicalChar only returns
                // uppercase letters and digits.
                viewModel.focusAiPrompt()
                unlatchSuper()
                return true
            } else if (keyCharCode == 'V') {
                startVoiceRecognition()
                unlatchSuper()
                return true
            } else if (keyCharCode == 'T') {
                viewModel.cycleTheme()
                unlatchSuper()
                return true
            } else if (keyCharCode == 'D') {
                viewModel.openAppLauncher()
                unlatchSuper()
                return true
            } else if (keyCharCode == 'K') {
                android.util.Log.i("VelvadorKey", "Super+K branch matched! Searching Keep Notes in allApps (${viewModel.uiState.value.allApps.size} apps)...")
                // The first app whose package or label contains either substring is taken, so any
                // app with a matching name wins before the fixed package lookup is tried.
                val keepApp = viewModel.uiState.value.allApps.find {
                    it.packageName.contains("keep") ||
                    it.label.contains("keep", ignoreCase = true) ||
                    it.packageName.contains("note") ||
                    it.label.contains("note", ignoreCase = true)
                }
                android.util.Log.i("VelvadorKey", "keepApp found: ${keepApp?.packageName} (${keepApp?.label})")
                if (keepApp != null) {
                    viewModel.launchApp(keepApp)
                } else {
                    // No matching app in the list: try launching Keep directly
                    val launchIntent = packageManager.getLaunchIntentForPackage("com.google.android.keep")
                    // getLaunchIntentForPackage returns null when the package is absent or has no
                    // launcher activity.
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(launchIntent)
                        android.util.Log.i("VelvadorKey", "Directly launched com.google.android.keep via PackageManager")
                    } else {
                        android.widget.Toast.makeText(this@MainActivity, "No Notes / Keep app installed", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
                unlatchSuper()
                return true
            } else if (keyCharCode == '1' || event.keyCode == android.view.KeyEvent.KEYCODE_1) {
                // Digits match by resolved character or by key code. Each switch passes isSuper =
                // true, while Back in onBackPressed calls switchWorkspace(1) without it.
                viewModel.switchWorkspace(1, isSuper = true)
                unlatchSuper()
                return true
            } else if (keyCharCode == '2' || event.keyCode == android.view.KeyEvent.KEYCODE_2) {
                viewModel.switchWorkspace(2, isSuper = true)
                unlatchSuper()
                return true
            } else if (keyCharCode == '3' || event.keyCode == android.view.KeyEvent.KEYCODE_3) {
                viewModel.switchWorkspace(3, isSuper = true)
                unlatchSuper()
                return true
            } else if (keyCharCode == '4' || event.keyCode == android.view.KeyEvent.KEYCODE_4) {
                viewModel.switchWorkspace(4, isSuper = true)
                unlatchSuper()
                return true
            } else if (keyCharCode == '5' || event.keyCode == android.view.KeyEvent.KEYCODE_5) {
                viewModel.switchWorkspace(5, isSuper = true)
                unlatchSuper()
                return true
            } else if (event.keyCode == android.view.KeyEvent.KEYCODE_SLASH) {
                viewModel.openKeybindings()
                unlatchSuper()
                return true
            } else if (event.keyCode == android.view.KeyEvent.KEYCODE_ESCAPE || keyCharCode == 'Q') {
                // Q clears the prompt or open overlays, then leaves Super mode like every other
                // shortcut.
                viewModel.clearPromptOrOverlays()
                unlatchSuper()
                return true
            }
        }

        // 4. Swallow the key-up of the key that started typing
        if (event.action == android.view.KeyEvent.ACTION_UP && keyInitiatedTyping == event.keyCode) {
            // Paired with the typing branch below. The up of the key that started typing is
            // consumed here, so it does not go on to the newly focused prompt.
            keyInitiatedTyping = null
            return true
        }
        
        // Typing a printable key focuses the prompt and appends the character
        if (!isSuperActiveQuery && !isOverlayOpen && event.action == android.view.KeyEvent.ACTION_DOWN) {
            // Reached only with no Super state and no overlay. A printable key focuses the prompt
            // and appends its character to the prompt text re-read from uiState.
            val printable = getPrintableChar(event)
            if (printable != null) {
                keyInitiatedTyping = event.keyCode
                viewModel.focusPrompt()
                viewModel.onPromptChange(viewModel.uiState.value.promptText + printable)
                return true
            }
        }

        // Anything not handled above goes through normal dispatch to the focused view.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Scroll events, for example from a mouse wheel, drive the home view only when no overlay is
     * open and the prompt is blank; everything else goes to normal dispatch.
     */
    override fun dispatchGenericMotionEvent(event: android.view.MotionEvent): Boolean {
        val state = viewModel.uiState.value
        val isOverlayOpen = state.showAppLauncher || state.showRofi || state.showThemePicker ||
                            state.showKeybindings || state.showFirstRunSetup || state.showAppDrawer || state.assigningShortcutApp != null


        if (event.action == android.view.MotionEvent.ACTION_SCROLL) {
            // Axis values are signed: a positive vertical value scrolls up and a negative one
            // scrolls down.
            val vscroll = event.getAxisValue(android.view.MotionEvent.AXIS_VSCROLL)
            val hscroll = event.getAxisValue(android.view.MotionEvent.AXIS_HSCROLL)
            val now = SystemClock.uptimeMillis()

            if (!isOverlayOpen && !state.showAppLauncher && !state.showRofi) {
                if (state.promptText.isBlank()) {
                    // DEFAULT HOME mode: Handle workspace carousel panes scrolling
                    if (hscroll != 0f || vscroll != 0f) {
                        // Throttle of one step per 100 ms. Example: events 40 ms apart act on
                        // every third one, and the others are consumed without effect. A value
                        // within ±0.05 on both axes is also consumed but does nothing.
                        if (now - lastScrollTime >= 100) {
                            lastScrollTime = now
                            // Vertical is tested before horizontal, so a diagonal scroll acts only
                            // on its vertical part.
                            if (state.activeWorkspace == 4) {
                                if (vscroll < -0.05f) {
                                    viewModel.navigateNotificationGroup(1)
                                    return true
                                } else if (vscroll > 0.05f) {
                                    viewModel.navigateNotificationGroup(-1)
                                    return true
                                } else if (hscroll < -0.05f) {
                                    viewModel.navigateNotificationItem(1)
                                    return true
                                } else if (hscroll > 0.05f) {
                                    viewModel.navigateNotificationItem(-1)
                                    return true
                                }
                            } else {
                                if (vscroll < -0.05f) {
                                    viewModel.scrollCarouselDown()
                                    return true
                                } else if (vscroll > 0.05f) {
                                    viewModel.scrollCarouselUp()
                                    return true
                                } else if (hscroll < -0.05f) {
                                    viewModel.scrollCarouselRight()
                                    return true
                                } else if (hscroll > 0.05f) {
                                    viewModel.scrollCarouselLeft()
                                    return true
                                }
                            }
                        }
                        return true // Consume so the scroll doesn't reach the views underneath
                    }
                }
            }
        }
        return super.dispatchGenericMotionEvent(event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // This overlay set is wider than the one in dispatchKeyEvent. It also covers the news feed
        // picker, a pending app removal, and an AI conversation that is open and not minimised.
        val state = viewModel.uiState.value
        val isOverlayOpen = state.showAppLauncher || state.showRofi || state.showThemePicker ||
                            state.showKeybindings || state.showFirstRunSetup || 
                            state.showAppDrawer || state.showNewsFeedPicker ||
                            state.appPendingRemoval != null || state.assigningShortcutApp != null ||
                            (state.isAiConversationOpen && !state.isAiConversationMinimized)
        
        // Back unwinds one level per press: overlays first, then a non-empty prompt, then any
        // workspace other than 1. super.onBackPressed is never called, so Back never finishes the
        // activity.
        if (isOverlayOpen) {
            // Close all modals and return home
            heldKeyCodes.clear()
            unlatchSuper()
            hideKeyboard()
            viewModel.dismissAllModalsAndReturnHome()
        } else {
            // Standard navigation "Back Traversal" model
            if (state.promptText.isNotEmpty()) {
                // Clear search prompt on Back press
                hideKeyboard()
                viewModel.onPromptChange("")
            } else if (state.activeWorkspace != 1) {
                hideKeyboard()
                viewModel.switchWorkspace(1)
            }
            // On the first workspace with an empty prompt, Back is consumed
        }
    }

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only when it still refers to the destroyed
         * activity; null while no activity exists.
         */
        var instance: MainActivity? = null

        /**
         * Held in the companion, so it is shared by every instance and survives activity
         * recreation within the process.
         */
        var isKeyTestMode: Boolean = false

        /**
         * Maps a key event to an uppercase letter or digit in four stages, stopping at the first
         * hit: the scan-code table, the key-code letter and digit ranges, a table of symbol key
         * codes, then the key character map. A scan code in the table wins regardless of layout or
         * meta state. Example: scan code 37 returns 'K' at once; with no mapped scan code,
         * KEYCODE_C gives 'A' + (31 - 29) = 'C'.
         */
        fun resolvePhysicalChar(event: android.view.KeyEvent): Char? {
            // Map physical scan codes of the QWERTY rows first
            when (event.scanCode) {
                2 -> return '1'
                3 -> return '2'
                4 -> return '3'
                5 -> return '4'
                6 -> return '5'
                7 -> return '6'
                8 -> return '7'
                9 -> return '8'
                10 -> return '9'
                11 -> return '0'
                16 -> return 'Q'
                17 -> return 'W'
                18 -> return 'E'
                19 -> return 'R'
                20 -> return 'T'
                21 -> return 'Y'
                22 -> return 'U'
                23 -> return 'I'
                24 -> return 'O'
                25 -> return 'P'
                30 -> return 'A'
                31 -> return 'S'
                32 -> return 'D'
                33 -> return 'F'
                34 -> return 'G'
                35 -> return 'H'
                36 -> return 'J'
                37 -> return 'K'
                38 -> return 'L'
                44 -> return 'Z'
                45 -> return 'X'
                46 -> return 'C'
                47 -> return 'V'
                48 -> return 'B'
                49 -> return 'N'
                50 -> return 'M'
            }

            // Key code range fallback for letters/digits
            if (event.keyCode in android.view.KeyEvent.KEYCODE_A..android.view.KeyEvent.KEYCODE_Z) {
                return ('A' + (event.keyCode - android.view.KeyEvent.KEYCODE_A))
            }
            if (event.keyCode in android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9) {
                return ('0' + (event.keyCode - android.view.KeyEvent.KEYCODE_0))
            }

            // Symbol key codes that map to letters
            when (event.keyCode) {
                // Several symbol key codes resolve to letters here, and PLUS and EQUALS both give
                // 'O'.
                android.view.KeyEvent.KEYCODE_STAR -> return 'A'
                android.view.KeyEvent.KEYCODE_POUND -> return 'J'
                android.view.KeyEvent.KEYCODE_COMMA -> return 'N'
                android.view.KeyEvent.KEYCODE_PERIOD -> return 'M'
                android.view.KeyEvent.KEYCODE_PLUS -> return 'O'
                android.view.KeyEvent.KEYCODE_GRAVE -> return 'Q'
                android.view.KeyEvent.KEYCODE_MINUS -> return 'I'
                android.view.KeyEvent.KEYCODE_EQUALS -> return 'O'
                android.view.KeyEvent.KEYCODE_BACKSLASH -> return 'B'
                android.view.KeyEvent.KEYCODE_SEMICOLON -> return 'H'
                android.view.KeyEvent.KEYCODE_APOSTROPHE -> return 'K'
                android.view.KeyEvent.KEYCODE_SLASH -> return 'G'
                android.view.KeyEvent.KEYCODE_AT -> return 'P'
            }

            // Fall back to the key character map
            val charCode = event.getKeyCharacterMap()?.get(event.keyCode, 0) ?: 0
            val upperChar = java.lang.Character.toUpperCase(charCode.toChar())
            if (upperChar in 'A'..'Z' || upperChar in '0'..'9') return upperChar

            return null
        }

        /**
         * Returns the character a plain key-down should type into the prompt, or null for
         * modifiers, Ctrl or Meta chords, and navigation or editing keys. Space is excluded here,
         * so a space is added only by the prompt-editing branch once the prompt already holds
         * text.
         */
        fun getPrintableChar(event: android.view.KeyEvent): Char? {
            if (android.view.KeyEvent.isModifierKey(event.keyCode)) return null
            if (event.isCtrlPressed || event.isMetaPressed) return null
            if (event.keyCode == android.view.KeyEvent.KEYCODE_HOME ||
                event.keyCode == android.view.KeyEvent.KEYCODE_BACK ||
                event.keyCode == android.view.KeyEvent.KEYCODE_CALL ||
                event.keyCode == android.view.KeyEvent.KEYCODE_ENDCALL ||
                event.keyCode == android.view.KeyEvent.KEYCODE_TAB ||
                event.keyCode == android.view.KeyEvent.KEYCODE_SPACE ||
                event.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                event.keyCode == android.view.KeyEvent.KEYCODE_DEL ||
                event.keyCode == android.view.KeyEvent.KEYCODE_ESCAPE ||
                event.keyCode == android.view.KeyEvent.KEYCODE_FORWARD_DEL ||
                event.keyCode == android.view.KeyEvent.KEYCODE_MOVE_HOME ||
                event.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER ||
                event.keyCode == android.view.KeyEvent.KEYCODE_VOLUME_MUTE ||
                event.keyCode == android.view.KeyEvent.KEYCODE_APP_SWITCH) {
                return null
            }
            // D-pad, volume, power and camera keys (19-27) never type
            if (event.keyCode in 19..27) return null

            // getUnicodeChar with the event's meta state applies Shift and Alt, so Alt plus a key
            // yields its symbol. Control and whitespace results fall through to the fallbacks.
            val baseChar = event.getUnicodeChar(event.metaState)
            if (baseChar != 0 && !Character.isISOControl(baseChar) && !Character.isWhitespace(baseChar)) {
                return baseChar.toChar()
            }
            if (event.keyCode in android.view.KeyEvent.KEYCODE_A..android.view.KeyEvent.KEYCODE_Z) {
                val c = (event.keyCode + 68).toChar() // 29 + 68 = 97, lowercase 'a'
                return if (event.isShiftPressed) c.uppercaseChar() else c
            }
            if (event.keyCode in android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9) {
                // Example: KEYCODE_5 is 12, and 12 + 41 = 53, the code of '5'.
                return (event.keyCode + 41).toChar()
            }
            // Last fallback: the resolved letter or digit, lowercased unless Shift is pressed.
            val mappedChar = resolvePhysicalChar(event)
            if (mappedChar != null && (mappedChar in 'A'..'Z' || mappedChar in '0'..'9')) {
                return if (!event.isShiftPressed) mappedChar.lowercaseChar() else mappedChar
            }
            return null
        }
    }
}
