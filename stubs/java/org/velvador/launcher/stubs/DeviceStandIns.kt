// Stand-ins for the device parts that Robolectric leaves empty, filled from stubs/data/device.txt: the contacts
// provider (ContactsContract phone rows) and the calendar provider (CalendarContract events and instances) as
// ContentProviders under the system authorities, launchable apps in the PackageManager, icon packs (an APK holding
// assets/appfilter.xml from stubs/data/appfilter.xml, resolvable for the icon-pack action), the memory, the next alarm clock;
// for the start, the notifications and the playing media session that a bound notification listener sees.
// DeviceStandIns.seed(context) sets them all up and starts StubServer, for tests and runs under Robolectric.
package org.velvador.launcher.stubs

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Binder
import android.os.Process
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Settings
import java.io.File
import java.lang.reflect.Proxy
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.velvador.launcher.service.MediaNotificationListenerService

object DeviceStandIns {
    fun seed(context: Context) {
        StubServer.start()
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY)
        val pm = shadowOf(context.packageManager)
        for ((pkg, label) in rows("app")) {
            val component = ComponentName(pkg, "$pkg.MainActivity")
            pm.addOrUpdateActivity(pm.addActivityIfNotPresent(component).apply { nonLocalizedLabel = label; applicationInfo.nonLocalizedLabel = label })
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        for ((pkg, label) in rows("iconpack")) {
            val apk = File(context.cacheDir, "$pkg.apk")
            ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/appfilter.xml")); it.write(File("stubs/data/appfilter.xml").readBytes()) }
            val app = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path; publicSourceDir = apk.path }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
            pm.addResolveInfoForIntent(Intent("org.adw.launcher.THEMES"), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app; nonLocalizedLabel = label }
            })
        }
        for ((total, available) in rows("memory")) shadowOf(context.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = total.toLong() shl 20; availMem = available.toLong() shl 20 })
        val am = context.getSystemService(AlarmManager::class.java)!!
        for ((minutes) in rows("alarm")) am.setAlarmClock(AlarmManager.AlarmClockInfo(System.currentTimeMillis() + minutes.toLong() * 60_000, null),
            PendingIntent.getBroadcast(context, 0, Intent("org.velvador.stubs.ALARM"), PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * What the system does for an allowed notification listener: binds MediaNotificationListenerService, hands it
     * the posted notifications (each opens its app, with a Reply action) and the active media session.
     */
    fun postNotificationsAndMedia(context: Context) {
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
            ComponentName(context, MediaNotificationListenerService::class.java).flattenToString())
        val listener = Robolectric.setupService(MediaNotificationListenerService::class.java)
        rows("notification").forEachIndexed { i, (pkg, title, text, minutes) ->
            val open = PendingIntent.getActivity(context, i, Intent(Intent.ACTION_MAIN).setClassName(pkg, "$pkg.MainActivity"), PendingIntent.FLAG_IMMUTABLE)
            // The Reply action has no RemoteInput and fires the same intent as tapping the
            // notification, so using it only opens the app, unlike a messaging app's reply action,
            // which sends typed text.
            shadowOf(listener).addActiveNotification(pkg, i + 1, Notification.Builder(context, "stub").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis() - minutes.toLong() * 60_000).setContentIntent(open)
                .addAction(Notification.Action.Builder(null, "Reply", open).build()).build())
        }
        for ((pkg, title, artist) in rows("media")) {
            // The player's session: play and pause from a controller's transport controls change its state,
            // and the controllers' callbacks hear of it, as a media app's session does.
            lateinit var controller: MediaController
            val binder = Binder()
            // Only play, pause, asBinder, hashCode and equals are answered; every other
            // ISessionController call (stop, skip, seek and the rest) returns null here, where a
            // media app's session would act on it.
            val session = Proxy.newProxyInstance(ISessionController::class.java.classLoader, arrayOf(ISessionController::class.java)) { self, method, args ->
                when (method.name) {
                    "play", "pause" -> playing(controller, method.name == "play")
                    "asBinder" -> binder
                    "hashCode" -> System.identityHashCode(self)
                    "equals" -> self === args?.get(0)
                    else -> null
                }
            } as ISessionController
            controller = MediaController(context, MediaSession.Token(Process.myUid(), session))
            shadowOf(controller).setPackageName(pkg)
            shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build())
            playing(controller, true)
            shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
        }
        listener.onListenerConnected()
    }

    /**
     * Position is fixed at 0 at speed 1, and ACTION_PLAY_PAUSE is the only action offered, where a
     * real player's PlaybackState reports its actual position and whatever actions it supports.
     */
    private fun playing(controller: MediaController, on: Boolean) {
        val state = PlaybackState.Builder().setState(if (on) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, 0, 1f)
            .setActions(PlaybackState.ACTION_PLAY_PAUSE).build()
        shadowOf(controller).setPlaybackState(state)
        shadowOf(controller).executeOnPlaybackStateChanged(state)
    }

    internal fun rows(kind: String) = File("stubs/data/device.txt").readLines().filter { it.startsWith("$kind|") }.map { it.split('|').drop(1) }
}

/** A provider over one in-memory SQLite table, so that callers' projections, selections and sort orders work as on a device. */
abstract class TableStandIn : ContentProvider() {
    protected lateinit var db: SQLiteDatabase
    protected abstract fun fill()
    override fun onCreate(): Boolean { db = SQLiteDatabase.create(null); fill(); return true }
    /**
     * In this stub getType gives null, insert, delete and update write nothing (null and 0), and
     * no READ_ or WRITE_ permission is checked, whereas the real contacts and calendar providers
     * report MIME types, store changes and require those permissions.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    protected fun query(table: String, where: String?, whereArgs: List<String>, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.query(table, projection, listOfNotNull(where, selection?.let { "($it)" }).joinToString(" AND ").ifBlank { null }, (whereArgs + selectionArgs.orEmpty()).toTypedArray(), null, null, sortOrder)
}

/** com.android.contacts: data/phones (Phone.CONTENT_URI, data/phones/filter/<text>), data and contacts. */
class ContactsStandIn : TableStandIn() {
    override fun fill() {
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER, lookup TEXT, display_name TEXT, " +
            "display_name_primary TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT, mimetype TEXT, photo_uri TEXT, photo_thumb_uri TEXT, " +
            "starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 1, times_contacted INTEGER DEFAULT 0, is_primary INTEGER DEFAULT 0)")
        val ids = mutableMapOf<String, Int>()
        for ((name, number, type) in DeviceStandIns.rows("contact")) {
            val id = ids.getOrPut(name) { ids.size + 1 }
            db.execSQL("INSERT INTO data (contact_id, raw_contact_id, lookup, display_name, display_name_primary, data1, data2, data4, mimetype) VALUES (?,?,?,?,?,?,?,?,?)",
                arrayOf<Any>(id, id, "stub-$id", name, name, number, type.toInt(), number.filter { it.isDigit() || it == '+' }, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
        }
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, lookup, display_name, display_name_primary, photo_uri, photo_thumb_uri, " +
            "starred, has_phone_number, times_contacted FROM data GROUP BY contact_id")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val seg = uri.pathSegments
        if (seg.firstOrNull() == "contacts") return query("contacts", null, emptyList(), projection, selection, selectionArgs, sortOrder)
        val filter = if (seg.size > 3 && seg[2] == "filter") seg[3] else null
        return if (filter == null) query("data", null, emptyList(), projection, selection, selectionArgs, sortOrder)
        else query("data", "(display_name LIKE ? OR data1 LIKE ?)", listOf("%$filter%", "%$filter%"), projection, selection, selectionArgs, sortOrder)
    }
}

/** com.android.calendar: events (Events.CONTENT_URI) and instances/when/<begin>/<end> (Instances.CONTENT_URI). */
class CalendarStandIn : TableStandIn() {
    override fun fill() {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, event_id INTEGER, calendar_id INTEGER DEFAULT 1, title TEXT, eventLocation TEXT, " +
            "description TEXT DEFAULT '', dtstart INTEGER, dtend INTEGER, begin INTEGER, end INTEGER, allDay INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, " +
            "visible INTEGER DEFAULT 1, calendar_displayName TEXT DEFAULT 'Personal', displayColor INTEGER DEFAULT -16743537, eventTimezone TEXT DEFAULT 'UTC')")
        val now = System.currentTimeMillis()
        DeviceStandIns.rows("event").forEachIndexed { i, (title, start, length, location) ->
            val begin = now + start.toLong() * 60_000
            val end = begin + length.toLong() * 60_000
            db.execSQL("INSERT INTO events (_id, event_id, title, eventLocation, dtstart, dtend, begin, end) VALUES (?,?,?,?,?,?,?,?)",
                arrayOf<Any>(i + 1, i + 1, title, location, begin, end, begin, end))
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val seg = uri.pathSegments
        // Each event row is exactly one instance here, with none of the recurrence expansion the
        // real Instances table does; the test begin <= <end> and end >= <begin> keeps any event
        // overlapping the window, e.g. when/100/200 keeps an event from 150 to 250.
        return if (seg.firstOrNull() == "instances" && seg.size >= 4) query("events", "begin <= ? AND end >= ?", listOf(seg[3], seg[2]), projection, selection, selectionArgs, sortOrder)
        else query("events", null, emptyList(), projection, selection, selectionArgs, sortOrder)
    }
}
