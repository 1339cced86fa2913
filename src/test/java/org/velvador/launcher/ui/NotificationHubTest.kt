/*
 * Checks the notification hub end to end. MediaNotificationListenerService gets access through the
 * secure setting and is created by Robolectric, and notifications are placed in its shadow's
 * active list. LauncherViewModel is then expected to group, count, dismiss and open them. The
 * package-level until helper, also used by AiChatTest, alternates idling the main looper with real
 * sleeps, because the view model's updates arrive from background work. Further tests cover the
 * missing-permission state, demo mode with local dismissal, and a :whatsup query answered in the
 * chat tray.
 */
package org.velvador.launcher.ui

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.velvador.launcher.service.MediaNotificationListenerService

/** Runs the main looper, with real time in between (background work), until [cond] holds. */
internal fun until(what: String, cond: () -> Boolean) {
    // Waits at most 100 rounds of 50 ms, about five seconds of sleeping, before the AssertionError
    // names what never happened.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting for $what")
}

@RunWith(RobolectricTestRunner::class)
class NotificationHubTest {
    private val app = RuntimeEnvironment.getApplication()

    // The device grants the launcher notification access and binds its listener.
    private fun connectListener(): MediaNotificationListenerService {
        // Listing the flattened component name in enabled_notification_listeners is how these
        // tests grant access; the empty value in the permission test denies it.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, MediaNotificationListenerService::class.java).flattenToString())
        // setupService does not connect the listener, so onListenerConnected is called directly.
        return Robolectric.setupService(MediaNotificationListenerService::class.java).also { it.onListenerConnected() }
    }

    private fun MediaNotificationListenerService.post(pkg: String, id: Int, title: String, intent: PendingIntent? = null, action: Notification.Action? = null): String {
        // setWhen(id * 1000L) gives later ids later times; for example, id 4 posts at 4000 ms and
        // id 3 at 3000 ms.
        val builder = Notification.Builder(app, "hub").setSmallIcon(android.R.drawable.star_on)
            .setContentTitle(title).setContentText("$title text").setWhen(id * 1000L)
        intent?.let { builder.setContentIntent(it) }
        action?.let { builder.addAction(it) }
        val key = shadowOf(this).addActiveNotification(pkg, id, builder.build())
        // The notification exists only in the shadow's active list, and the callback is handed
        // null.
        onNotificationPosted(null)
        return key
    }

    private fun activity(action: String) = PendingIntent.getActivity(app, action.hashCode(), Intent(action), PendingIntent.FLAG_IMMUTABLE)

    @Test
    fun theViewModelListsTheGroupsAndDismissesOneAGroupAndAll() {
        val vm = LauncherViewModel(app)
        val listener = connectListener()
        val first = listener.post("com.whatsapp", 1, "Ana")
        listener.post("com.whatsapp", 2, "Ben")
        listener.post("com.slack", 3, "Standup")
        listener.post("com.google.android.gm", 4, "Invoice")
        // Four posts from three packages give three groups, with the two WhatsApp posts counted
        // together.
        until("three groups") { vm.uiState.value.notificationGroups.size == 3 }
        assertTrue(vm.uiState.value.hasNotificationPermission)
        assertEquals(mapOf("com.whatsapp" to 2, "com.slack" to 1, "com.google.android.gm" to 1), vm.uiState.value.notificationCounts)

        // The key returned by post identifies the single notification to dismiss.
        vm.dismissNotification(first)
        until("one left in the whatsapp group") {
            vm.uiState.value.notificationGroups.firstOrNull { it.packageName == "com.whatsapp" }?.notifications?.map { it.title } == listOf("Ben")
        }
        vm.dismissNotificationGroup("com.whatsapp")
        // The remaining groups are expected with Gmail (when 4000) ahead of Slack (when 3000).
        until("whatsapp group gone") { vm.uiState.value.notificationGroups.map { it.packageName } == listOf("com.google.android.gm", "com.slack") }
        vm.dismissAllNotifications()
        until("nothing left") { vm.uiState.value.notificationGroups.isEmpty() }
    }

    @Test
    fun openingANotificationSendsItsIntentAndAnActionSendsItsOwn() {
        val vm = LauncherViewModel(app)
        val listener = connectListener()
        val reply = Notification.Action.Builder(null, "Reply", activity("test.REPLY")).build()
        listener.post("com.whatsapp", 1, "Ana", activity("test.OPEN"), reply)
        until("the notification") { vm.uiState.value.notificationGroups.isNotEmpty() }
        val item = vm.uiState.value.notificationGroups[0].notifications[0]
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))

        vm.openNotification(item)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("test.OPEN", shadowOf(app).nextStartedActivity?.action)

        assertEquals("Reply", item.actions.single().title)
        // Building the executor is enough to fire the action's PendingIntent, as the assertion
        // after the idle expects.
        NotificationActionExecutor(item.actions.single())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("test.REPLY", shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun withoutListenerAccessTheHubShowsNothingAndAsksForPermission() {
        // Set before the view model exists, so its first check finds no listener access.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        val vm = LauncherViewModel(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(vm.uiState.value.hasNotificationPermission)
        assertTrue(vm.uiState.value.notificationGroups.isEmpty())
    }

    @Test
    fun demoModeShowsSampleGroupsAndDismissesThemLocally() {
        val vm = LauncherViewModel(app)
        val listener = connectListener()
        listener.post("com.whatsapp", 1, "Ana")
        until("the real notification") { vm.uiState.value.notificationGroups.size == 1 }

        vm.toggleNotificationDemoMode()
        until("demo groups") { vm.uiState.value.isNotificationDemoMode && vm.uiState.value.notificationGroups.size > 1 }
        assertTrue(vm.uiState.value.notificationGroups.flatMap { it.notifications }.all { it.isDemo })
        // Dismissing all in demo mode clears only the sample list; the real Ana notification is
        // back once demo mode is switched off.
        vm.dismissAllNotifications()
        until("demo list emptied") { vm.uiState.value.notificationGroups.isEmpty() }

        vm.toggleNotificationDemoMode()
        until("the real notification again") { vm.uiState.value.notificationGroups.singleOrNull()?.notifications?.single()?.title == "Ana" }
        assertFalse(vm.uiState.value.isNotificationDemoMode)
    }

    @Test
    fun whatsUpWithAFilterNoNotificationMatchesAnswersInTheTray() {
        val vm = LauncherViewModel(app)
        val listener = connectListener()
        listener.post("com.whatsapp", 1, "Ana")
        until("the notification") { vm.uiState.value.notificationGroups.isNotEmpty() }

        vm.onPromptChange(":whatsup nobody")
        vm.onPromptSubmit()
        until("the answer") { vm.uiState.value.aiConversationMessages.size == 2 && !vm.uiState.value.isAiThinking }
        // The tray records the command text itself as the question, followed by a no-match answer
        // that quotes the filter.
        assertEquals(listOf(":whatsup nobody", "\u2836 No active notifications matching \"nobody\"."),
            vm.uiState.value.aiConversationMessages.map { it.content })
    }
}
