/*
 * Publishes the device's current media playback as a StateFlow of MediaTrackInfo. Every trigger
 * (audio playback config changes, session callbacks, a 3.5-second poll, or callers) only sends
 * into a conflated channel. One coroutine drains that channel, waits 120 ms, then runs
 * performRefresh, so refreshes never overlap and the session maps and art caches are touched only
 * from that loop. performRefresh picks a data source by listener permission and availability, and
 * extractFromControllers chooses a session, gathers text, art, icon and name, and publishes only
 * on change. togglePlayPause and openMediaApp act on what the latest refresh left behind.
 */
package org.velvador.launcher.service

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.HandlerThread
import androidx.core.graphics.drawable.toBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.velvador.launcher.model.MediaTrackInfo

class MediaPlaybackService(private val context: Context) {

    companion object {
        /**
         * Volatile so a new instance, built on any thread, is seen by others reading this field.
         */
        @Volatile
        var instance: MediaPlaybackService? = null
    }

    /**
     * Starts as a default MediaTrackInfo until the first refresh completes; writes skip values
     * equal to the current one, so collectors see only real changes.
     */
    private val _mediaInfo = MutableStateFlow(MediaTrackInfo())
    val mediaInfo: StateFlow<MediaTrackInfo> = _mediaInfo.asStateFlow()

    private val sessionManager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Callbacks from AudioManager and every MediaController are delivered on this thread; they
     * only enqueue a refresh, so it never blocks on metadata work.
     */
    private val bgThread = HandlerThread("MediaWorkerThread").apply { start() }
    private val bgHandler = Handler(bgThread.looper)
    /**
     * SupervisorJob keeps the refresh loop alive if the poll coroutine fails, and the reverse;
     * cancel() in release stops both.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Conflated so that bursts of refresh requests collapse into one pending refresh
    private val refreshChannel = Channel<Unit>(Channel.CONFLATED)

    /**
     * Both maps are keyed by session token and written together, only after registerCallback
     * succeeds, so a failed registration is retried on the next refresh.
     */
    private val registeredCallbacks = mutableMapOf<MediaSession.Token, MediaController.Callback>()
    private val controllerMap = mutableMapOf<MediaSession.Token, MediaController>()
    /**
     * Volatile because togglePlayPause reads it from the caller's thread while the refresh loop
     * writes it.
     */
    @Volatile
    private var currentActiveController: MediaController? = null

    /**
     * Per-package caches; an app's icon and label are looked up once and reused across refreshes.
     */
    private val appIconCache = ConcurrentHashMap<String, Drawable>()
    private val appNameCache = ConcurrentHashMap<String, String>()

    /**
     * lastRawArt/cachedSanitizedArt cache the copy for one source bitmap, while
     * lastTrackKey/cachedTrackArt cache the final art per track identity.
     */
    private var lastRawArt: Bitmap? = null
    private var cachedSanitizedArt: Bitmap? = null
    private var lastTrackKey: String = ""
    private var cachedTrackArt: Bitmap? = null

    private val playbackCallback = object : AudioManager.AudioPlaybackCallback() {
        override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) {
            triggerRefresh()
        }
    }

    init {
        // The most recently constructed instance replaces and stops any earlier one.
        val previous = instance
        instance = this
        // Releasing after the field is reassigned means any code reading instance never gets the
        // stopped service.
        previous?.release()

        audioManager?.let { am ->
            try {
                // Registration failure is ignored; the 3.5-second poll below still notices
                // playback starting or stopping.
                am.registerAudioPlaybackCallback(playbackCallback, bgHandler)
            } catch (e: Exception) {
            }
        }

        serviceScope.launch {
            for (signal in refreshChannel) {
                // The pause lets a burst that arrives meanwhile (e.g. metadata and state callbacks
                // together) merge into the single conflated slot and cost one extra refresh at
                // most.
                delay(120)
                try {
                    performRefresh()
                } catch (e: Exception) {
                }
            }
        }

        // Periodically re-check in case playback changed without any callback firing
        serviceScope.launch {
            while (isActive) {
                delay(3500)
                try {
                    val isPlayingFallback = audioManager?.isMusicActive == true
                    // Example: a refresh published isPlaying=false, then music starts with no
                    // callback; isMusicActive becomes true, differs, and a refresh is queued.
                    if (isPlayingFallback != _mediaInfo.value.isPlaying) {
                        triggerRefresh()
                    }
                } catch (e: Exception) {
                }
            }
        }

        triggerRefresh()
    }

    fun triggerRefresh() {
        // trySend never suspends on a conflated channel, so this is callable from any thread,
        // including the handler callbacks.
        refreshChannel.trySend(Unit)
    }

    fun refreshMediaSessions() {
        triggerRefresh()
    }

    private fun release() {
        try { audioManager?.unregisterAudioPlaybackCallback(playbackCallback) } catch (e: Exception) {}
        serviceScope.cancel()
        bgThread.quitSafely()
    }

    // Hardware bitmaps cannot be drawn into software canvases, so copy them to ARGB_8888
    private fun sanitizeBitmap(bmp: Bitmap?): Bitmap? {
        // A missing or recycled bitmap clears the cache so a later bitmap is never matched against
        // a stale one.
        if (bmp == null || bmp.isRecycled) {
            lastRawArt = null
            cachedSanitizedArt = null
            return null
        }
        // Reference comparison: the same source object returns the earlier copy, avoiding a fresh
        // ARGB_8888 copy of a hardware bitmap on each refresh.
        if (bmp == lastRawArt) {
            cachedSanitizedArt?.let { cached ->
                if (!cached.isRecycled) return cached
            }
        }
        return try {
            val workingBmp = if (bmp.config == Bitmap.Config.HARDWARE) {
                bmp.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                bmp
            }
            lastRawArt = bmp
            cachedSanitizedArt = workingBmp
            workingBmp
        } catch (t: Throwable) {
            null
        }
    }

    private suspend fun performRefresh() = withContext(Dispatchers.IO) {
        val hasNotifPerm = MediaNotificationListenerService.isPermissionGranted(context)
        val isPlayingFallback = audioManager?.isMusicActive == true

        // Without listener access no session can be read, so only AudioManager's music flag drives
        // a placeholder entry.
        if (!hasNotifPerm) {
            val fallbackInfo = MediaTrackInfo(
                isPlaying = isPlayingFallback,
                title = if (isPlayingFallback) "Media Playing" else "",
                artist = if (isPlayingFallback) "Audio Active" else "",
                hasNotificationPermission = false
            )
            if (_mediaInfo.value != fallbackInfo) {
                _mediaInfo.value = fallbackInfo
            }
            return@withContext
        }

        val listenerService = MediaNotificationListenerService.instance
        // The listener instance is null when it isn't connected; then the permission is known but
        // sessions are still unreadable.
        if (listenerService != null && sessionManager != null) {
            val controllers = try {
                val componentName = ComponentName(context, MediaNotificationListenerService::class.java)
                // getActiveSessions throws SecurityException when the listener component is not
                // enabled; that and other errors become an empty list, which ends in the fallback
                // branch of extractFromControllers.
                sessionManager.getActiveSessions(componentName) ?: emptyList<MediaController>()
            } catch (e: Exception) {
                emptyList<MediaController>()
            }
            extractFromControllers(controllers, listenerService, isPlayingFallback)
        } else {
            val info = MediaTrackInfo(
                isPlaying = isPlayingFallback,
                title = if (isPlayingFallback) "Audio Playing" else "",
                hasNotificationPermission = true
            )
            if (_mediaInfo.value != info) {
                _mediaInfo.value = info
            }
        }
    }

    private fun extractFromControllers(controllers: List<MediaController>, listenerService: MediaNotificationListenerService?, isMusicActive: Boolean) {
        // Sessions that disappeared are unhooked first, so the maps hold only tokens of currently
        // active sessions.
        val activeTokens = controllers.map { it.sessionToken }.toSet()
        val tokensToRemove = registeredCallbacks.keys.filter { it !in activeTokens }
        for (token in tokensToRemove) {
            val oldCtrl = controllerMap.remove(token)
            val oldCb = registeredCallbacks.remove(token)
            if (oldCtrl != null && oldCb != null) {
                try { oldCtrl.unregisterCallback(oldCb) } catch (e: Exception) {}
            }
        }

        for (controller in controllers) {
            val token = controller.sessionToken
            if (!registeredCallbacks.containsKey(token)) {
                val cb = object : MediaController.Callback() {
                    override fun onPlaybackStateChanged(state: PlaybackState?) { triggerRefresh() }
                    override fun onMetadataChanged(metadata: MediaMetadata?) { triggerRefresh() }
                    override fun onSessionDestroyed() { triggerRefresh() }
                }
                try {
                    controller.registerCallback(cb, bgHandler)
                    registeredCallbacks[token] = cb
                    controllerMap[token] = controller
                } catch (e: Exception) {}
            }
        }

        // Prefer a playing session, then one with a title, then any session
        var activeController = controllers.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
        if (activeController == null) {
            // Example: [A paused, titled; B playing] picks B; [A no metadata; B paused, titled]
            // picks B; neither playing nor titled picks A.
            activeController = controllers.firstOrNull { !it.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).isNullOrBlank() } ?: controllers.firstOrNull()
        }

        currentActiveController = activeController

        if (activeController == null) {
            val fallback = MediaTrackInfo(
                isPlaying = isMusicActive,
                title = if (isMusicActive) "Audio Playing" else "",
                hasNotificationPermission = true
            )
            if (_mediaInfo.value != fallback) {
                _mediaInfo.value = fallback
            }
            return
        }

        val metadata = try { activeController.metadata } catch (e: Exception) { null }
        val playbackState = try { activeController.playbackState } catch (e: Exception) { null }
        // Any active music stream marks playing, even when the chosen session itself reports
        // paused.
        val isPlaying = playbackState?.state == PlaybackState.STATE_PLAYING || isMusicActive

        val title = try { metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: metadata?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE) ?: "" } catch (e: Exception) { "" }
        val artist = try {
            metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                ?: metadata?.getString(MediaMetadata.METADATA_KEY_AUTHOR)
                ?: ""
        } catch (e: Exception) { "" }
        val album = try { metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: "" } catch (e: Exception) { "" }
        val pkg = try { activeController.packageName ?: "" } catch (e: Exception) { "" }

        // Example: "com.example.player|Song|Singer|Album"; while all four parts stay the same the
        // cached art is reused without reading metadata bitmaps again.
        val trackKey = "$pkg|$title|$artist|$album"
        val displayTitle = if (title.isBlank()) { if (isPlaying) "Audio Playing" else "" } else title
        val cachedBmp = cachedTrackArt

        val albumArtBitmap = if (trackKey == lastTrackKey && cachedBmp != null && !cachedBmp.isRecycled) {
            cachedBmp
        } else {
            var fetched = try {
                metadata?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                    ?: metadata?.getBitmap(MediaMetadata.METADATA_KEY_ART)
            } catch (t: Throwable) { null }

            // Fall back to the large icon of the app's media notification
            if (fetched == null && listenerService != null && pkg.isNotBlank()) {
                try {
                    val active = listenerService.activeNotifications
                    val sbn = active?.find { it.packageName == pkg }
                    if (sbn != null) {
                        val largeIcon = sbn.notification.extras.get(Notification.EXTRA_LARGE_ICON)
                        // EXTRA_LARGE_ICON may hold a Bitmap or an Icon depending on how the app
                        // built its notification; getLargeIcon() is a last attempt.
                        fetched = if (largeIcon is Bitmap) {
                            largeIcon
                        } else if (largeIcon is Icon) {
                            largeIcon.loadDrawable(context)?.toBitmap()
                        } else null
                        if (fetched == null) {
                            fetched = sbn.notification.getLargeIcon()?.loadDrawable(context)?.toBitmap()
                        }
                    }
                } catch (t: Throwable) {}
            }

            val sanitized = sanitizeBitmap(fetched)
            // The key is updated even when no art was found, but a null cachedTrackArt fails the
            // reuse check, so the next refresh looks again.
            lastTrackKey = trackKey
            cachedTrackArt = sanitized
            sanitized
        }

        val appIcon: Drawable? = if (pkg.isNotBlank()) {
            appIconCache[pkg] ?: run {
                val newIcon = try { context.packageManager.getApplicationIcon(pkg) } catch (t: Throwable) { null }
                // putIfAbsent returns the icon another thread stored first, keeping one Drawable
                // per package so the identity check below stays stable.
                if (newIcon != null) appIconCache.putIfAbsent(pkg, newIcon) ?: newIcon else null
            }
        } else null

        val appName: String = if (pkg.isNotBlank()) {
            // A failed label lookup caches an empty string, so that package is not looked up
            // again.
            appNameCache.getOrPut(pkg) {
                try {
                    val appInfo = context.packageManager.getApplicationInfo(pkg, 0)
                    context.packageManager.getApplicationLabel(appInfo).toString()
                } catch (t: Throwable) { "" }
            }
        } else ""

        val existing = _mediaInfo.value
        // Bitmap and icon use identity because the caches return the same objects for an unchanged
        // track; appName is left out since it follows from pkg through its cache.
        if (existing.isPlaying == isPlaying &&
            existing.title == displayTitle &&
            existing.artist == artist &&
            existing.album == album &&
            existing.appPackageName == pkg &&
            existing.albumArt === albumArtBitmap &&
            existing.appIcon === appIcon &&
            existing.hasNotificationPermission == true
        ) {
            return
        }

        _mediaInfo.value = MediaTrackInfo(
            isPlaying = isPlaying,
            title = displayTitle,
            artist = artist,
            album = album,
            albumArt = albumArtBitmap,
            appPackageName = pkg,
            appIcon = appIcon,
            appName = appName,
            hasNotificationPermission = true
        )
    }

    fun togglePlayPause() {
        // Acts on the session chosen by the latest refresh; does nothing before one has been
        // found.
        val controller = currentActiveController ?: return
        try {
            // Any state other than PLAYING (paused, buffering, stopped, none) sends play.
            if (controller.playbackState?.state == PlaybackState.STATE_PLAYING) {
                controller.transportControls?.pause()
            } else {
                controller.transportControls?.play()
            }
        } catch (e: Exception) {}
    }

    fun openMediaApp(context: Context) {
        // Order: launch the current app; else, without listener permission, open listener
        // settings; else open any music app.
        val pkg = _mediaInfo.value.appPackageName
        if (!pkg.isNullOrBlank()) {
            try {
                val intent = context.packageManager.getLaunchIntentForPackage(pkg)
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return
                }
            } catch (e: Exception) {}
        }

        // Reached when there is no package or its launch failed; if the settings screen fails to
        // open, the music category is tried next.
        if (!_mediaInfo.value.hasNotificationPermission) {
            try {
                val intent = android.content.Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return
            } catch (e: Exception) {}
        }

        try {
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_APP_MUSIC)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {}
    }
}
