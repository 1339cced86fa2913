/*
 * Holds one snapshot of media playback: the track's text and album art, the source app's package,
 * name and icon, and a notification-permission flag; every field defaults to empty or not playing.
 */
package org.velvador.launcher.model

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

data class MediaTrackInfo(
    val isPlaying: Boolean = false,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val albumArt: Bitmap? = null,
    val appPackageName: String = "",
    val appIcon: Drawable? = null,
    val appName: String = "",
    val hasNotificationPermission: Boolean = false,
)
