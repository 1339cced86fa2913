/*
 * Exercises the launcher's services one at a time against Robolectric shadows. The services
 * covered are weather and surf, news feeds, contacts and SMS, calendar and alarms, the shell, app
 * discovery and usage ordering, battery stats, notifications, media sessions and wallpapers.
 * DeviceStandIns.seed prepares device data before each test. Permissions are granted per test, so
 * a test that grants none takes the no-permission path. withMainLooper lets code that switches to
 * Dispatchers.Main finish while the test thread pumps the main looper.
 */
package org.velvador.launcher.service

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.os.Process
import android.provider.CalendarContract
import android.provider.Settings
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.ContactInfo
import org.velvador.launcher.model.NewsFeed
import org.velvador.launcher.stubs.DeviceStandIns
import org.velvador.launcher.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun seedDevice() = DeviceStandIns.seed(app)

    /** Runs [block] off the main thread while the main looper turns (code that switches to Dispatchers.Main). */
    private fun <T> withMainLooper(block: suspend () -> T): T {
        // The block runs on an IO thread because the test thread has to stay free to drive the
        // main looper; awaiting here first would never let main-thread work run.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            // Each turn advances the main looper's clock by 500 ms and runs whatever is due, so
            // delayed main-thread work also gets through. The 5 ms real sleep keeps the loop from
            // spinning hot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(5)
        }
        // The job has already completed, so await returns at once, passing on its value or
        // rethrowing its failure.
        return runBlocking { job.await() }
    }

    @Test
    fun weatherForTheDevicesLocationFixInFahrenheit() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = -38.3; longitude = 144.3 })
        // The city is empty, so the GPS fix set above is the only location given, and the
        // Melbourne timezone is expected back.
        val info = WeatherService(app).fetchWeather("", useFahrenheit = true, forceRefresh = true)
        assertNull(info.error)
        assertEquals("Australia/Melbourne", info.timezone)
        assertEquals("60°F", info.formatTemp(true))
        assertEquals(7, info.dailyForecasts.size)
        assertEquals("Today", info.dailyForecasts[0].dayLabel)
    }

    @Test
    fun surfReportFallsBackToTheMarineForecast() {
        // Surf fetching switches to the main thread, hence withMainLooper; the !! makes a null
        // report fail at this line.
        val surf = withMainLooper { SurfService(app, WeatherService(app)).fetchSurfReport("", forceRefresh = true) }!!
        assertEquals("Marine Forecast", surf.source)
        assertTrue(surf.isAvailable())
        assertTrue(surf.formattedWind().endsWith("SE"))
    }

    @Test
    fun newsFromOneFeedWithThumbnails() = runBlocking {
        val articles = NewsFeedService().fetchFeed("https://techcrunch.com/feed/", "TechCrunch", forceRefresh = true)
        assertEquals(listOf("Robot kitchen startup raises seed round", "Open-source maps app passes a million users"), articles.map { it.title })
        val first = articles[0]
        assertEquals("https://techcrunch.com/2026/robot-kitchen", first.link)
        assertEquals(first.link, first.id)
        assertEquals("TechCrunch", first.sourceName)
        // timeAgo is relative to the current time, so only the hour suffix is checked.
        assertTrue(first.timeAgo.endsWith("h ago"))
        // The thumbnail URL taken from the feed must load as an image.
        assertNotNull(NewsImageLoader.loadImage(first.imageUrl!!))
    }

    @Test
    fun mixedFeedsMergeRssAndAtomNewestFirstAndSkipAFailedHost() = runBlocking {
        val feeds = listOf(
            NewsFeed("The Verge", "https://www.theverge.com/rss/index.xml"),
            NewsFeed("The Hacker News", "https://thehackernews.com/feeds/posts/default"),
            NewsFeed("Engadget", "https://www.engadget.com/rss.xml"),
        )
        // Engadget answers with HTTP 404, yet the mix still returns the other feeds' items, newest
        // first across both RSS and Atom.
        val mixed = NewsFeedService().fetchMixedFeeds(feeds, forceRefresh = true)
        assertEquals(listOf("The Hacker News", "The Verge", "The Verge"), mixed.map { it.sourceName })
        assertEquals("https://thehackernews.com/img/C62828.png", mixed[0].imageUrl)
        // Fetched alone, the same failing feed raises an exception whose message carries the
        // status.
        val failure = runCatching { NewsFeedService().fetchFeed("https://www.engadget.com/rss.xml", "Engadget", true) }
        assertEquals("Feed responded with HTTP 404", failure.exceptionOrNull()?.message)
    }

    @Test
    fun feedDateFormsAllReadAsOneInstant() {
        val news = NewsFeedService()
        val expected = 1055217600000L // 2003-06-10 04:00:00 UTC
        // Every form names the same instant. 00:00 EDT (UTC-4) and 14:00 at +10:00 are both 04:00
        // UTC, the same as the GMT and Z forms.
        for (form in listOf("Tue, 10 Jun 2003 04:00:00 GMT", "Tue, 10 Jun 2003 04:00:00 +0000", "10 Jun 2003 00:00:00 EDT",
            "Tue, 10 Jun 2003 14:00:00 +1000", "2003-06-10T04:00:00Z", "2003-06-10T14:00:00.000+10:00")) {
            assertEquals(form, expected, news.parseDateToMillis(form))
        }
        // Text in no known date form reads as 0 rather than throwing.
        assertEquals(0L, news.parseDateToMillis("yesterday"))
    }

    @Test
    fun contactsSearchThenSmsSentAndDialled() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS)
        val contacts = ContactsService(app)
        val all = contacts.loadContacts()
        // The repeated Alice Martin shows that entries sharing a name are both kept.
        assertEquals(listOf("Alice Martin", "Alice Martin", "Bob Chen", "Carla Diaz"), all.map { it.name })
        // single() also checks that the query chen, limited to 3 results, matches exactly one
        // contact.
        val bob = contacts.searchContacts("chen", all, 3).single()
        val sms = contacts.parseSmsQuery("sms Bob Chen running late", all)
        assertEquals(bob, sms.matchedContact)
        assertEquals("running late", sms.message)
        // With SEND_SMS granted, the text is expected to go through SmsManager, whose shadow
        // records the last message sent.
        assertTrue(contacts.sendSms(sms.resolvedNumber!!, sms.message))
        val sent = shadowOf(android.telephony.SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals(bob.phoneNumber to "running late", sent.destinationAddress to sent.text)
        contacts.dialPhoneNumber(bob.phoneNumber)
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun smsWithoutPermissionOpensTheMessagesApp() {
        // SEND_SMS is not granted in this test. sendSms still returns true, but it starts an
        // smsto: intent with the text in sms_body, and the number is percent-encoded in the URI.
        assertTrue(ContactsService(app).sendSms("+1 415 555 0134", "hi"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("smsto:%2B1%20415%20555%200134", intent.dataString)
        assertEquals("hi", intent.getStringExtra("sms_body"))
    }

    @Test
    fun smsQueriesAreSplitIntoRecipientAndMessage() {
        val contacts = ContactsService(app)
        val book = listOf(ContactInfo("1", "Bob", "111"), ContactInfo("2", "Bob Chen", "222"), ContactInfo("3", "Carla Diaz", "333"))
        // Both Bob and Bob Chen match the start of the text. The longer name wins, which leaves
        // see you as the message.
        val longest = contacts.parseSmsQuery("text bob chen see you", book)
        assertEquals("222" to "see you", longest.resolvedNumber to longest.message)
        // A leading colon and a bare number also work; the number itself becomes the recipient.
        val number = contacts.parseSmsQuery(":sms 0412345678 on my way", book)
        assertEquals("0412345678" to "on my way", number.resolvedNumber to number.message)
        // A partial name gives no number, only candidates to choose from.
        val partial = contacts.parseSmsQuery("sms car hello", book)
        assertEquals(null to listOf("Carla Diaz"), partial.resolvedNumber to partial.candidateContacts.map { it.name })
        // The command word alone still counts as an SMS query, but it must stand as a whole word,
        // so smsx does not.
        assertTrue(contacts.parseSmsQuery("sms", book).isSmsQuery)
        assertFalse(contacts.parseSmsQuery("smsx hi", book).isSmsQuery)
        assertFalse(contacts.parseSmsQuery("settings", book).isSmsQuery)
    }

    @Test
    fun nextCalendarEventAndNextAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        val calendar = CalendarEventService(app)
        val event = calendar.getNextUpcomingEvent()!!
        assertEquals("Team standup", event.title)
        assertTrue(event.formatDisplay(app).endsWith(" Team standup"))
        calendar.openCalendar(event.eventId)
        // openCalendar opens the event by appending its id to the Events content URI.
        assertEquals(CalendarContract.Events.CONTENT_URI.toString() + "/" + event.eventId, shadowOf(app).nextStartedActivity.dataString)
        // Only the Today or Tomorrow prefix is checked; the rest of the label is left free.
        assertTrue(AlarmService(app).getNextAlarm()!!.label.matches(Regex("(Today|Tomorrow) .+")))
        val zone = TimeZone.getDefault()
        // All-day events are stored at UTC midnight. In Los Angeles, seven or eight hours behind
        // UTC, that instant falls on the previous local evening, so the label must read the date
        // in UTC to say Tomorrow. The default zone is JVM-wide, which is why finally restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        try {
            val tomorrow = LocalDate.now(ZoneId.of("America/Los_Angeles")).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            assertEquals("Tomorrow Holiday", CalendarEventInfo(0, "Holiday", tomorrow, allDay = true).formatDisplay(app))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test(timeout = 60_000)
    fun shellCommandOutputReturnsWhenStderrOutgrowsItsPipe() = runBlocking {
        // 100,000 bytes of stderr, the zero bytes turned into the letter e by tr, are written
        // before done is printed. If stderr were not drained while waiting, the shell would block
        // on a full pipe; the 60-second timeout turns such a hang into a failure.
        val output = TerminalExecutionService.executeCommand("head -c 100000 /dev/zero | tr '\\000' e >&2; echo done")
        // Stdout comes first in the returned text, followed by the stderr output.
        assertTrue(output.startsWith("done\n" + "e".repeat(100)))
    }

    @Test
    fun appDiscoveryPlacesAppsAndLaunchesThem() = runBlocking {
        val service = AppDiscoveryService(app)
        val docs = ShortcutInfo.Builder(app, "docs").setShortLabel("Docs").setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org"))).build()
        // saveShortcut returns the package name under which the pinned shortcut is then listed
        // among the installed apps.
        val pinned = service.pinnedShortcutManager.saveShortcut(docs, app.getSystemService(LauncherApps::class.java)!!)
        val apps = service.loadInstalledApps()
        assertEquals("docs" to true, apps.single { it.packageName == pinned }.let { it.shortcutId to it.isPinned })
        val termux = apps.single { it.packageName == "com.termux" }
        assertEquals(2 to "Super+Enter", termux.workspace to termux.hotkeyBadge)
        assertEquals(3, apps.single { it.label == "Signal" }.workspace)
        assertTrue(service.launchApp(termux))
        assertEquals("com.termux", shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test
    fun appsSortByRecentUsageOnceUsageAccessIsGranted() {
        val usage = UsageStatsService(app)
        val apps = listOf("com.termux", "com.spotify.music", "org.mozilla.firefox").map { AppInfo(it, it, "$it.Main") }
        // Without usage access, the apps come back in this order, with firefox first.
        assertEquals(listOf("org.mozilla.firefox", "com.termux", "com.spotify.music"), AppDiscoveryService(app).sortAppsByUsage(apps).map { it.packageName })
        // After this app op is allowed for the process uid, hasUsagePermission is expected to
        // report true.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val now = System.currentTimeMillis()
        // Spotify gets one usage record: last used a minute ago (60,000 ms), with ten minutes
        // (600,000 ms) in the foreground. That record is expected to move it to the front.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.spotify.music").setFirstTimeStamp(now - 7_200_000)
                .setLastTimeStamp(now - 60_000).setLastTimeUsed(now - 60_000).setTotalTimeInForeground(600_000).build())
        assertTrue(usage.hasUsagePermission())
        assertEquals("com.spotify.music", AppDiscoveryService(app).sortAppsByUsage(apps).first().packageName)
    }

    @Test
    fun systemStatsReadTheBatteryBroadcast() {
        // The broadcast is sticky, so it stays readable after sending. Level 45 on scale 50 gives
        // 45 / 50 = 90%, shown with ⚡ while charging. Temperature is in tenths of a degree, so 450
        // means 45.0 °C, which is expected to count as throttled.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_TEMPERATURE, 450))
        val stats = SystemMonitorService(app).getLiveStats()
        assertEquals("90%⚡", stats.batteryFormatted)
        assertTrue(stats.isThermalThrottled)
    }

    @Test
    fun notificationsGroupPerAppNewestFirstAndDismiss() = runBlocking {
        // The listener is enabled in secure settings, then created and connected, before any
        // notification is posted to it.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, MediaNotificationListenerService::class.java).flattenToString())
        val listener = Robolectric.setupService(MediaNotificationListenerService::class.java)
        listener.onListenerConnected()
        fun post(pkg: String, id: Int, title: String, at: Long) = shadowOf(listener).addActiveNotification(pkg, id,
            Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText("msg").setWhen(at).build())
        // Post times decide the order. Termux at 3,000 is the newest, so its group comes first;
        // inside Signal, Ben at 2,000 comes before Ana at 1,000.
        post("org.thoughtcrime.securesms", 1, "Ana", 1_000)
        post("com.termux", 2, "Build done", 3_000)
        post("org.thoughtcrime.securesms", 3, "Ben", 2_000)
        val hub = NotificationHubService(app)
        // getFreshNotifications fills groupedNotifications, which is read right after.
        hub.getFreshNotifications()
        val groups = hub.groupedNotifications.value
        assertEquals(listOf("Termux", "Signal"), groups.map { it.appName })
        assertEquals(listOf("Ben", "Ana"), groups[1].notifications.map { it.title })
        // Dismissing the Termux item removes it from the listener, leaving 2 of the 3.
        hub.dismissNotification(groups[0].notifications[0].key)
        assertEquals(2, listener.activeNotifications.size)
        // Once demo mode is toggled on, every listed notification is expected to be a demo one.
        hub.toggleDemoMode()
        assertTrue(hub.groupedNotifications.value.all { g -> g.notifications.all { it.isDemo } })
    }

    @Test
    fun mediaNowPlayingFromTheActiveSessionAndPlayPauseTogglesIt() {
        DeviceStandIns.postNotificationsAndMedia(app)
        val media = MediaPlaybackService(app)
        // Polls every 50 ms for up to 5 s (5,000,000,000 ns) until both the track and the play
        // state match. It never fails itself; the assertions after it do.
        fun waitFor(playing: Boolean) {
            val deadline = System.nanoTime() + 5_000_000_000
            while (media.mediaInfo.value.let { it.title != "Blue Train" || it.isPlaying != playing } && System.nanoTime() < deadline) Thread.sleep(50)
        }
        waitFor(playing = true)
        assertEquals("Blue Train" to "John Coltrane", media.mediaInfo.value.let { it.title to it.artist })
        assertEquals("Spotify", media.mediaInfo.value.appName)
        assertTrue(media.mediaInfo.value.isPlaying)
        // The play state is not checked at once: each toggle is followed by a wait for the new
        // state.
        media.togglePlayPause()
        waitFor(playing = false)
        assertFalse(media.mediaInfo.value.isPlaying)
        media.togglePlayPause()
        waitFor(playing = true)
        assertTrue(media.mediaInfo.value.isPlaying)
    }

    @Test
    fun wallpaperSetFromUrlThemeArtAndSolidColour() = runBlocking {
        val wallpapers = WallpaperService(app)
        assertTrue(wallpapers.downloadAndSetFromUrl(StubServer.LOCAL + "/img/5200FF.png").isSuccess)
        // A theme name returns the URL of its background image.
        assertEquals("https://raw.githubusercontent.com/example-dev-3/100-themes/main/nord/dark/backgrounds/1-fjord.png", wallpapers.downloadAndSetWallpaper("100-nord").getOrThrow())
        // 0xFF112233 is an opaque ARGB colour; toInt keeps the bit pattern as a negative Int.
        assertTrue(wallpapers.setSolidColor(0xFF112233.toInt()).isSuccess)
        assertNotNull(shadowOf(android.app.WallpaperManager.getInstance(app)).getBitmap(android.app.WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun wallpaperApiSearchByColourAndItsErrors() = runBlocking {
        val api = WallpaperApiService({ StubServer.LOCAL }, { "Bearer tok en" })
        // Two hex colours joined by a comma are matched within a tolerance of 20. The first hit is
        // expected to be the image of the first colour.
        val found = api.searchWallpapers("#282A36,#BD93F9", tolerance = 20f).getOrThrow()
        assertTrue(found.isNotEmpty())
        assertEquals(StubServer.LOCAL + "/img/282A36.png", found.first().fullUrl)
        // An unknown preset fails with the HTTP status and the server's text in the message.
        assertEquals("HTTP 422: Unknown preset 'nosuch'", api.searchWallpapers("nosuch").exceptionOrNull()?.message)
        // With no arguments no endpoint is configured, and the search fails with that message.
        assertEquals("No Wallpaper API endpoint configured", WallpaperApiService().searchWallpapers("nord").exceptionOrNull()?.message)
    }
}
