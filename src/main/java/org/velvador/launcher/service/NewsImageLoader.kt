/*
 * Loads an article thumbnail over HTTP off the main thread and shows it in a rounded, bordered
 * box, falling back to a newspaper glyph. The composable keys its bitmap and error state to the
 * URL and launches a coroutine that calls the loader and writes the result back into that state.
 * The loader returns null rather than throwing, and the composable treats that null as an error.
 */
package org.velvador.launcher.service

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorTheme

/**
 * Shows the thumbnail at [imageUrl], or a newspaper glyph while it is missing
 * or could not be loaded.
 */
@Composable
fun AsyncNewsThumbnail(
    imageUrl: String?,
    modifier: Modifier = Modifier
) {
    val accent = VelvadorTheme.current.colors
    // Keyed on imageUrl, so both states are recreated empty whenever the URL changes, before the
    // effect reruns.
    var bitmap by remember(imageUrl) { mutableStateOf<Bitmap?>(null) }
    var hasError by remember(imageUrl) { mutableStateOf(false) }

    LaunchedEffect(imageUrl) {
        // Null or blank URLs skip the network and show the glyph without marking an error.
        if (imageUrl.isNullOrBlank()) {
            bitmap = null
            hasError = false
            return@LaunchedEffect
        }
        hasError = false
        // Suspends until the IO fetch finishes; if the URL changes meanwhile, this effect is
        // cancelled and a new one starts.
        val loaded = NewsImageLoader.loadImage(imageUrl)
        if (loaded != null) {
            bitmap = loaded
        } else {
            hasError = true
        }
    }

    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(accent.surfaceVariant.copy(alpha = 0.5f))
            .border(0.5.dp, accent.border, shape),
        contentAlignment = Alignment.Center
    ) {
        val image = bitmap
        // The glyph shows while loading, on error, and when no URL is given.
        if (image != null && !hasError) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                text = "📰",
                fontSize = 18.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

/** Fetches article thumbnails; a failed fetch or an undecodable image gives null. */
object NewsImageLoader {
    suspend fun loadImage(url: String): Bitmap? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            // Timeouts are in milliseconds: 8 s to connect, 10 s per read.
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            try {
                // Only a 200 response is decoded; any other status gives null, and decodeStream
                // also returns null for data it cannot decode.
                if (conn.responseCode == 200) conn.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) } else null
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }
}
