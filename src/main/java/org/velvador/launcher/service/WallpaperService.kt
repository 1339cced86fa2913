/*
 * Turns images from several sources into a screen-sized bitmap and installs it as the home screen
 * wallpaper through WallpaperManager. URL, content URI, raw resource and theme entry points all
 * gather raw bytes on the IO dispatcher and hand them to processAndApplyWallpaper. That method
 * decodes the bytes with downsampling, fits or crops them with scaleAndCropBitmap, and sets the
 * result with applyBitmapToWallpaperManager. The gradient and solid-colour entry points draw a
 * bitmap themselves and go straight to the apply step. Downloads are cached as files under the app
 * cache directory, and a cached file is tried before any network request.
 */
package org.velvador.launcher.service

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.WindowManager

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.velvador.launcher.model.WallpaperScaleMode

/**
 * Holds no state beyond the Context, so instances can be shared freely, and every call reads the
 * display size again when it runs.
 */
class WallpaperService(
    private val context: Context
) {
    /**
     * Creates the "wallpapers" folder under the app cache on first use. A failed mkdirs is not
     * reported, so a later write into it can fail; callers wrap those writes in try blocks.
     */
    private fun getWallpaperCacheDir(): File {
        val cacheDir = File(context.cacheDir, "wallpapers")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return cacheDir
    }

    // Collects image download URLs from the theme's background folders on GitHub
    private fun fetchBackgroundUrlsFromGitHub(cleanSlug: String, cleanVariant: String): List<String> {
        val urls = mutableListOf<String>()
        try {
            // 1. Try omacom/quattro backgrounds
            val reqQuattro = URL("https://api.github.com/repos/omacom/velvador/contents/themes/$cleanSlug/backgrounds?ref=quattro")
            val connQuattro = reqQuattro.openConnection() as HttpURLConnection
            connQuattro.connectTimeout = 4000
            connQuattro.readTimeout = 4000
            // GitHub's API rejects requests that carry no User-Agent header, so each of the three
            // lookups sets one.
            connQuattro.setRequestProperty("User-Agent", "VelvadorLauncher")
            if (connQuattro.responseCode == 200) {
                val streamReader = java.io.InputStreamReader(connQuattro.inputStream, "UTF-8")
                val text = streamReader.buffered().use { it.readText() }
                // The contents API answers a folder path with a JSON array of entries. Each
                // entry's "name" is used for the extension test and its "download_url" is the raw
                // file link that gets collected.
                val jsonArray = org.json.JSONArray(text)
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(i)
                    val name = item.optString("name", "")
                    val downloadUrl = item.optString("download_url", "")
                    // Only entries ending in jpg, jpeg, png or webp, in any letter case, are kept.
                    // Subfolders and other files are skipped because their name fails this test or
                    // their download_url is blank.
                    if (downloadUrl.isNotBlank() && (name.endsWith(".jpg", ignoreCase = true) || name.endsWith(".jpeg", ignoreCase = true) || name.endsWith(".png", ignoreCase = true) || name.endsWith(".webp", ignoreCase = true))) {
                        urls.add(downloadUrl)
                    }
                }
            } else connQuattro.disconnect()
        } catch (_: Exception) {
            // GitHub API lookup failed; continue with the other sources
        }

        // Query 100-themes repo
        try {
            val reqThemes = URL("https://api.github.com/repos/example-dev-3/100-themes/contents/${cleanSlug}/${cleanVariant}/backgrounds")
            val connThemes = reqThemes.openConnection() as HttpURLConnection
            connThemes.connectTimeout = 4000
            connThemes.readTimeout = 4000
            connThemes.setRequestProperty("User-Agent", "VelvadorLauncher")
            if (connThemes.responseCode == 200) {
                val streamReader = java.io.InputStreamReader(connThemes.inputStream, "UTF-8")
                val text = streamReader.buffered().use { it.readText() }
                val jsonArray = org.json.JSONArray(text)
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(i)
                    val name = item.optString("name", "")
                    val downloadUrl = item.optString("download_url", "")
                    if (downloadUrl.isNotBlank() && (name.endsWith(".jpg", ignoreCase = true) || name.endsWith(".jpeg", ignoreCase = true) || name.endsWith(".png", ignoreCase = true) || name.endsWith(".webp", ignoreCase = true))) {
                        urls.add(downloadUrl)
                    }
                }
            } else connThemes.disconnect()
        } catch (_: Exception) {
        }

        // Query custom repo if available
        THEME_CUSTOM_REPOS[cleanSlug]?.let { customRepo ->
            try {
                val reqCustom = URL("https://api.github.com/repos/$customRepo/contents/backgrounds")
                val connCustom = reqCustom.openConnection() as HttpURLConnection
                connCustom.connectTimeout = 4000
                connCustom.readTimeout = 4000
                connCustom.setRequestProperty("User-Agent", "VelvadorLauncher")
                if (connCustom.responseCode == 200) {
                    val streamReader = java.io.InputStreamReader(connCustom.inputStream, "UTF-8")
                    val text = streamReader.buffered().use { it.readText() }
                    val jsonArray = org.json.JSONArray(text)
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val name = item.optString("name", "")
                        val downloadUrl = item.optString("download_url", "")
                        if (downloadUrl.isNotBlank() && (name.endsWith(".jpg", ignoreCase = true) || name.endsWith(".jpeg", ignoreCase = true) || name.endsWith(".png", ignoreCase = true) || name.endsWith(".webp", ignoreCase = true))) {
                            urls.add(downloadUrl)
                        }
                    }
                } else connCustom.disconnect()
            } catch (_: Exception) {
            }
        }
        return urls
    }

    /**
     * Downloads a custom wallpaper image from a custom URL string, caches it offline, and applies it.
     */
    suspend fun downloadAndSetFromUrl(
        urlString: String,
        scaleMode: WallpaperScaleMode = WallpaperScaleMode.FILL,
        backgroundColorInt: Int = 0xFF0D0E15.toInt(),
        bearerToken: String = ""
    ): Result<String> = withContext(Dispatchers.IO) {
        // Maps the URL to a stable file name through String.hashCode. A negative hash loses its
        // minus sign to "n", so a hash of -123 gives "custom_n123.jpg".
        val safeUrlKey = "custom_${urlString.hashCode().toString().replace("-", "n")}"
        val cachedFile = File(getWallpaperCacheDir(), "$safeUrlKey.jpg")

        // A cached copy is applied without any network access. If reading, decoding or applying it
        // fails, the method falls through and downloads the image again.
        if (cachedFile.exists() && cachedFile.length() > 0) {
            try {
                val fileBytes = cachedFile.readBytes()
                val applied = processAndApplyWallpaper(fileBytes, scaleMode, backgroundColorInt)
                if (applied) {
                    return@withContext Result.success(cachedFile.absolutePath)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val imageBytes = try {
            val obj = URL(urlString)
            val connection = obj.openConnection() as HttpURLConnection
            connection.connectTimeout = 10000 // 10 seconds connection timeout
            connection.readTimeout = 15000 // 15 seconds read timeout
            connection.instanceFollowRedirects = true // auto-follow 302 redirects

            connection.setRequestProperty("User-Agent", "VelvadorLauncher/1.0")

            // Normalises the token the caller passes in. For example, " Bearer abc def " is
            // trimmed, loses its "Bearer " prefix and then all inner whitespace, and ends up as
            // "abcdef".
            var trimmedToken = bearerToken.trim()
            if (trimmedToken.startsWith("Bearer ", ignoreCase = true)) {
                trimmedToken = trimmedToken.substring(7).trim()
            }
            val cleanToken = trimmedToken.replace("""\s+""".toRegex(), "")
            // A blank token adds no auth headers. A non-blank one is sent both as a Bearer
            // Authorization header and as X-API-Key.
            if (cleanToken.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $cleanToken")
                connection.setRequestProperty("X-API-Key", cleanToken)
            }

            connection.connect()
            // Any status other than 200 is returned as a failure carrying the code and message,
            // and the image is never read.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                val failure = Exception("HTTP Error ${connection.responseCode}: ${connection.responseMessage}")
                connection.disconnect()
                return@withContext Result.failure(failure)
            }

            connection.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }

        if (imageBytes.isEmpty()) {
            return@withContext Result.failure(Exception("Received empty image payload"))
        }

        // Save to caching storage
        try {
            // Caching is best-effort. A failed write is ignored, and the image is still applied
            // from the bytes in memory.
            cachedFile.outputStream().use { it.write(imageBytes) }
        } catch (_: Exception) {
        }

        // Decode, render, and apply
        try {
            val applied = processAndApplyWallpaper(imageBytes, scaleMode, backgroundColorInt)
            if (applied) {
                // A fresh download reports the source URL, while a cache hit above reports the
                // cached file path. Callers get one or the other depending on where the bytes came
                // from.
                Result.success(urlString)
            } else {
                Result.failure(Exception("Failed to decode or render image"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sets a local image URI as the wallpaper.
     */
    suspend fun setFromLocalUri(
        uri: Uri,
        scaleMode: WallpaperScaleMode = WallpaperScaleMode.FILL,
        backgroundColorInt: Int = 0xFF0D0E15.toInt()
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // A null stream from the resolver, for example when the provider cannot open the URI,
            // becomes a failure Result. Other exceptions are caught below.
            val imageBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext Result.failure(Exception("Unable to open stream for URI: $uri"))

            if (imageBytes.isEmpty()) {
                return@withContext Result.failure(Exception("Selected image is empty"))
            }

            val applied = processAndApplyWallpaper(imageBytes, scaleMode, backgroundColorInt)
            if (applied) {
                Result.success(uri.toString())
            } else {
                Result.failure(Exception("Failed to decode and apply local image"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Draws and sets a deep black radial gradient for the wallpaper background.
     */
    suspend fun setDarkGradientWallpaper(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Draws the gradient at the current window or display size. For 1080x2400 the centre
            // is (540, 1008) and the radius is 0.78 × 2400 = 1872, so the outer stop lies past the
            // corners and CLAMP colours anything beyond it.
            val dims = getTargetDisplayDimensions(context)
            val targetWidth = dims.first
            val targetHeight = dims.second
            val outputBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outputBitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            val radialGradient = android.graphics.RadialGradient(
                targetWidth * 0.5f,
                targetHeight * 0.42f,
                Math.max(targetWidth, targetHeight) * 0.78f,
                intArrayOf(0xFF1A1A1D.toInt(), 0xFF0C0C0E.toInt(), 0xFF000000.toInt()),
                floatArrayOf(0.0f, 0.55f, 1.0f),
                android.graphics.Shader.TileMode.CLAMP
            )
            paint.shader = radialGradient
            canvas.drawRect(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat(), paint)

            val applied = applyBitmapToWallpaperManager(outputBitmap, targetWidth, targetHeight)
            // Recycling right after the apply step is possible because WallpaperManager has
            // already consumed the bitmap by then. Nothing else keeps a reference to it.
            outputBitmap.recycle()
            if (applied) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to apply dark gradient wallpaper"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Creates and sets a solid color wallpaper bitmap of a specific color.
     */
    suspend fun setSolidColor(colorInt: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val dims = getTargetDisplayDimensions(context)
            val targetWidth = dims.first
            val targetHeight = dims.second
            // Fills a full-screen ARGB bitmap with a single colour. It does not go through
            // processAndApplyWallpaper, so scale mode and letterbox colour play no part here.
            val outputBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outputBitmap)
            canvas.drawColor(colorInt)

            val applied = applyBitmapToWallpaperManager(outputBitmap, targetWidth, targetHeight)
            outputBitmap.recycle()
            if (applied) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to apply solid color wallpaper"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Decodes a raw drawable resource image and applies it as the home screen wallpaper.
     */
    suspend fun setFromResource(
        resId: Int,
        scaleMode: WallpaperScaleMode = WallpaperScaleMode.FILL,
        backgroundColorInt: Int = 0xFF0D0E15.toInt()
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // openRawResource throws for an unknown id. The catch below turns that into a failure
            // Result instead of letting it escape.
            val imageBytes = context.resources.openRawResource(resId).use { it.readBytes() }
            if (imageBytes.isEmpty()) {
                return@withContext Result.failure(Exception("Resource drawable is empty"))
            }

            val applied = processAndApplyWallpaper(imageBytes, scaleMode, backgroundColorInt)
            if (applied) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to decode and apply resource wallpaper"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Downloads a theme background image from the given and GitHub URLs, caches it offline, and applies it.
     */
    suspend fun downloadAndSetWallpaper(
        slug: String,
        variant: String = "dark",
        motif: String = "",
        scaleMode: WallpaperScaleMode = WallpaperScaleMode.FILL,
        backgroundColorInt: Int = 0xFF0D0E15.toInt(),
        screenshotUrl: String = "",
        wallpaperUrl: String = "",
        wallpapers: List<String> = emptyList()
    ): Result<String> = withContext(Dispatchers.IO) {
        // The prefixes are removed in this order, so "100-velvador-nord" becomes "nord", but
        // "velvador-100-nord" becomes "100-nord".
        val cleanSlug = slug.trim().lowercase().removePrefix("100-").removePrefix("velvador-")
        val cleanVariant = variant.trim().lowercase().ifBlank { "dark" }
        val cleanMotif = motif.trim().lowercase()
        
        // One cache file per slug, variant and motif. For example, slug "100-Nord" with a blank
        // variant and motif gives "nord_dark.jpg", and adding motif "Lake" gives
        // "nord_dark_lake.jpg".
        val safeUrlKey = if (cleanMotif.isNotBlank()) {
            "${cleanSlug}_${cleanVariant}_${cleanMotif}"
        } else {
            "${cleanSlug}_${cleanVariant}"
        }
        val cachedFile = File(getWallpaperCacheDir(), "$safeUrlKey.jpg")

        // 1. CHECK LOCAL OFFLINE CACHE FIRST!
        if (cachedFile.exists() && cachedFile.length() > 0) {
            try {
                val fileBytes = cachedFile.readBytes()
                val applied = processAndApplyWallpaper(fileBytes, scaleMode, backgroundColorInt)
                if (applied) {
                    return@withContext Result.success(cachedFile.absolutePath)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Populate dynamic URLs list
        val dynamicUrls = mutableListOf<String>()
        // Candidates go in this order: the explicit wallpaperUrl, then the caller's list, then
        // whatever the GitHub API lookups found. The fixed guesses below follow after these. The
        // screenshotUrl parameter is not used anywhere in this method.
        if (wallpaperUrl.isNotBlank()) dynamicUrls.add(wallpaperUrl)
        dynamicUrls.addAll(wallpapers)
        // This call makes up to three blocking API requests before any image download starts, even
        // when the explicit URLs would have worked.
        dynamicUrls.addAll(fetchBackgroundUrlsFromGitHub(cleanSlug, cleanVariant))

        // Hierarchy of wallpaper download fallbacks
        val urlCandidates = mutableListOf<String>()
        
        // Given and API-extracted wallpapers come first
        urlCandidates.addAll(dynamicUrls)
        
        // Then try the default omacom theme paths
        urlCandidates.add("https://raw.githubusercontent.com/omacom/velvador/quattro/themes/${cleanSlug}/backgrounds/velvador.webp")
        urlCandidates.add("https://raw.githubusercontent.com/omacom/velvador/quattro/themes/${cleanSlug}/backgrounds/velvador.jpg")
        urlCandidates.add("https://raw.githubusercontent.com/omacom/velvador/quattro/themes/${cleanSlug}/backgrounds/0-winding-road.webp")
        urlCandidates.add("https://raw.githubusercontent.com/omacom/velvador/quattro/themes/${cleanSlug}/backgrounds/1-quattro.webp")
        urlCandidates.add("https://raw.githubusercontent.com/omacom/velvador/quattro/themes/${cleanSlug}/backgrounds/0-black-moon.jpg")
        urlCandidates.add("https://raw.githubusercontent.com/omacom/velvador/quattro/themes/${cleanSlug}/backgrounds/1-city-view.webp")
        
        // Then try 100-themes raw.githubusercontent wallpapers
        if (cleanMotif.isNotBlank()) {
            // Motif images are tried for the requested variant first. For non-dark variants the
            // dark folder is tried as a second chance, and the same applies to the wordmark image
            // below.
            urlCandidates.add("https://raw.githubusercontent.com/example-dev-3/100-themes/main/$cleanSlug/$cleanVariant/backgrounds/1-$cleanMotif.jpg")
            if (cleanVariant != "dark") {
                urlCandidates.add("https://raw.githubusercontent.com/example-dev-3/100-themes/main/$cleanSlug/dark/backgrounds/1-$cleanMotif.jpg")
            }
        }
        urlCandidates.add("https://raw.githubusercontent.com/example-dev-3/100-themes/main/$cleanSlug/$cleanVariant/backgrounds/0-velvador-wordmark.jpg")
        if (cleanVariant != "dark") {
            urlCandidates.add("https://raw.githubusercontent.com/example-dev-3/100-themes/main/$cleanSlug/dark/backgrounds/0-velvador-wordmark.jpg")
        }
        
        var lastException: Exception? = null

        // Stops at the first candidate that downloads and applies. Non-200 answers and empty
        // bodies move on quietly, while exceptions are recorded in lastException and the loop
        // continues.
        for (urlString in urlCandidates) {
            var openConnection: HttpURLConnection? = null
            try {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                openConnection = connection
                connection.connectTimeout = 8000 // 8 seconds connection timeout
                connection.readTimeout = 12000 // 12 seconds read timeout
                connection.instanceFollowRedirects = true // auto-follow 302 redirects
                connection.connect()

                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    // Closes the error body so the connection is released before moving on. The
                    // finally block still disconnects it as well.
                    try { connection.errorStream?.close() } catch (_: Exception) {}
                    continue
                }

                val imageBytes = connection.inputStream.use { it.readBytes() }
                if (imageBytes.isEmpty()) continue

                // Save to caching storage!
                try {
                    // The cache file is written before decoding. Each candidate that downloads
                    // overwrites it, even one whose bytes later fail to apply, so the cache holds
                    // the last bytes downloaded.
                    cachedFile.outputStream().use { it.write(imageBytes) }
                } catch (_: Exception) {
                }

                if (processAndApplyWallpaper(imageBytes, scaleMode, backgroundColorInt)) {
                    return@withContext Result.success(urlString)
                }
            } catch (e: Exception) {
                lastException = e
            } finally {
                // Runs for every candidate, on success, continue and exception alike, so each
                // connection is disconnected before the next URL is opened.
                openConnection?.disconnect()
            }
        }

        // If no candidate threw an exception, for example when every URL answered 404, the failure
        // carries a generic message that names the cleaned slug.
        Result.failure(lastException ?: Exception("Could not download wallpaper for theme $cleanSlug"))
    }

    /**
     * Helper to process and set the downloaded background bitmap based on the selected scale mode.
     */
    fun processAndApplyWallpaper(
        imageBytes: ByteArray,
        scaleMode: WallpaperScaleMode,
        backgroundColorInt: Int
    ): Boolean {
        // Returns false rather than throwing when the bytes are not a decodable image. The callers
        // turn that false into their own failure messages.
        val dims = getTargetDisplayDimensions(context)
        val targetWidth = dims.first
        val targetHeight = dims.second

        // Downsample/Downscale bitmap to optimize device memory
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, this pass reads only the header into outWidth and outHeight
        // and allocates no pixels. Unreadable data leaves those fields non-positive, which the
        // next check catches.
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
        val origWidth = options.outWidth
        val origHeight = options.outHeight

        if (origWidth <= 0 || origHeight <= 0) return false

        var inSampleSize = 1
        // Doubles the sample size while the halved image still covers the target on both axes, so
        // the decoded bitmap is never smaller than the screen. For example, 4320x9600 onto
        // 1080x2400 goes 1 → 2 → 4 and stops at 8 because 540 < 1080; 4000x3000 stays at 1 because
        // 1500 < 2400.
        while ((origWidth / (inSampleSize * 2)) >= targetWidth && (origHeight / (inSampleSize * 2)) >= targetHeight) {
            inSampleSize *= 2
        }

        val decodeOptions = BitmapFactory.Options().apply {
            this.inSampleSize = inSampleSize
            this.inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        // The second decode uses the computed sample size and can still return null on corrupt
        // data, which gives false.
        val sourceBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, decodeOptions)
            ?: return false

        val outputBitmap = scaleAndCropBitmap(
            sourceBitmap = sourceBitmap,
            targetWidth = targetWidth,
            targetHeight = targetHeight,
            scaleMode = scaleMode,
            backgroundColor = backgroundColorInt
        )

        val applied = applyBitmapToWallpaperManager(outputBitmap, targetWidth, targetHeight)

        // scaleAndCropBitmap returns sourceBitmap itself only when the source has no size. The
        // check avoids recycling the same bitmap twice.
        if (sourceBitmap != outputBitmap) outputBitmap.recycle()
        sourceBitmap.recycle()

        return applied
    }

    /**
     * Returns true only if the home screen wallpaper was set. The size hint and the lock screen
     * step are best-effort and their errors are swallowed.
     */
    private fun applyBitmapToWallpaperManager(
        bitmap: Bitmap,
        targetWidth: Int,
        targetHeight: Int
    ): Boolean {
        val wm = WallpaperManager.getInstance(context)
        try {
            wm.suggestDesiredDimensions(targetWidth, targetHeight)
        } catch (_: Exception) {
        }

        // If the lock screen has no wallpaper of its own, pin the current one there before the home screen changes
        try {
            // A null file for FLAG_LOCK means the lock screen has no wallpaper of its own, so it
            // is showing the shared system one. Copying that bitmap to the lock screen first keeps
            // it unchanged when the home wallpaper is replaced below.
            val fd = wm.getWallpaperFile(WallpaperManager.FLAG_LOCK)
            if (fd == null) {
                val dynamicDrawable = wm.drawable
                // Only a BitmapDrawable can be copied this way. Other drawable types, such as a
                // live wallpaper's, skip the lock screen step.
                if (dynamicDrawable is android.graphics.drawable.BitmapDrawable && dynamicDrawable.bitmap != null) {
                    wm.setBitmap(dynamicDrawable.bitmap, null, false, WallpaperManager.FLAG_LOCK)
                }
            } else {
                try {
                    // A non-null descriptor is closed at once, since it was only used to test
                    // whether a lock wallpaper exists.
                    fd.close()
                } catch (_: Exception) {
                }
            }
        } catch (_: Throwable) {
        }

        return try {
            // The visible hint is the whole target rectangle and backup is allowed. FLAG_SYSTEM
            // limits the change to the home screen.
            wm.setBitmap(
                bitmap,
                Rect(0, 0, targetWidth, targetHeight),
                true,
                WallpaperManager.FLAG_SYSTEM
            )
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Always produces a bitmap at the target size unless the source has no size. FILL scales up to
     * cover and centre-crops, while FIT scales down to fit inside and pads with backgroundColor.
     * The caller owns the returned bitmap.
     */
    fun scaleAndCropBitmap(
        sourceBitmap: Bitmap,
        targetWidth: Int,
        targetHeight: Int,
        scaleMode: WallpaperScaleMode,
        backgroundColor: Int
    ): Bitmap {
        val srcWidth = sourceBitmap.width
        val srcHeight = sourceBitmap.height

        if (srcWidth <= 0 || srcHeight <= 0) return sourceBitmap

        return when (scaleMode) {
            WallpaperScaleMode.FILL -> {
                // Scale to fill screen (Center Crop)
                val scale = Math.max(
                    targetWidth.toFloat() / srcWidth.toFloat(),
                    targetHeight.toFloat() / srcHeight.toFloat()
                )
                // Clamping to the target size protects against rounding leaving a side one pixel
                // short, which would make the crop below run past the bitmap's edge.
                val scaledWidth = Math.max(targetWidth, (srcWidth * scale).roundToInt())
                val scaledHeight = Math.max(targetHeight, (srcHeight * scale).roundToInt())

                val scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true)

                // Centres the crop window. In the 4800x2400 example, cropX = (4800 − 1080) / 2 =
                // 1860 and cropY = 0. The min and max clamps keep the window inside the scaled
                // bitmap.
                val cropX = Math.max(0, Math.min(scaledWidth - targetWidth, (scaledWidth - targetWidth) / 2))
                val cropY = Math.max(0, Math.min(scaledHeight - targetHeight, (scaledHeight - targetHeight) / 2))

                // Create the final cropped bitmap
                val croppedBitmap = Bitmap.createBitmap(
                    scaledBitmap,
                    cropX,
                    cropY,
                    targetWidth,
                    targetHeight
                )
                // createScaledBitmap and createBitmap can hand back their input when no change is
                // needed. The intermediate bitmap is recycled only when it is neither the caller's
                // source nor the result.
                if (scaledBitmap != sourceBitmap && scaledBitmap != croppedBitmap) {
                    scaledBitmap.recycle()
                }
                croppedBitmap
            }

            WallpaperScaleMode.FIT -> {
                // Fit within screen (Letterbox)
                val scale = Math.min(
                    targetWidth.toFloat() / srcWidth.toFloat(),
                    targetHeight.toFloat() / srcHeight.toFloat()
                )
                // Each side is kept at least one pixel, because a very thin source could otherwise
                // round to zero and make createScaledBitmap throw.
                val scaledWidth = Math.max(1, (srcWidth * scale).roundToInt())
                val scaledHeight = Math.max(1, (srcHeight * scale).roundToInt())

                val scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true)

                val outputBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(outputBitmap)

                // Fill custom letterbox background
                canvas.drawColor(backgroundColor)

                // Centres the scaled image. In the example left = 0 and top = (2400 − 540) / 2 =
                // 930, so bands of backgroundColor appear above and below.
                val left = (targetWidth - scaledWidth) / 2f
                val top = (targetHeight - scaledHeight) / 2f

                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                canvas.drawBitmap(scaledBitmap, left, top, paint)

                if (scaledBitmap != sourceBitmap) {
                    scaledBitmap.recycle()
                }
                outputBitmap
            }
        }
    }

    /**
     * Prefers the current window bounds on API 30 and later. It falls back to the resource display
     * metrics, and to 1080x1920 for any side that reports zero, so callers always get positive
     * sizes for Bitmap.createBitmap.
     */
    fun getTargetDisplayDimensions(context: Context): Pair<Int, Int> {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        var width: Int
        var height: Int

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && wm != null) {
            val bounds = wm.currentWindowMetrics.bounds
            width = bounds.width()
            height = bounds.height()
            if (width > 0 && height > 0) {
                return width to height
            }
        }

        val metrics = context.resources.displayMetrics
        width = if (metrics.widthPixels > 0) metrics.widthPixels else 1080
        height = if (metrics.heightPixels > 0) metrics.heightPixels else 1920

        return width to height
    }

    /**
     * Keys are slugs after the prefix stripping in downloadAndSetWallpaper, and values are
     * "owner/repo" paths on GitHub. The map is consulted only by the third lookup in
     * fetchBackgroundUrlsFromGitHub.
     */
    companion object {
        val THEME_CUSTOM_REPOS: Map<String, String> = mapOf(
            "dracula" to "example-dev-1/velvador-dracula-theme",
            "flexoki-light" to "example-dev-2/velvador-flexoki-light-theme",
            "flexoki-dark" to "example-dev-2/velvador-flexoki-dark-theme",
            "futurism" to "example-dev-3/velvador-futurism-theme",
            "gold-rush" to "example-dev-4/velvador-gold-rush-theme",
            "mars" to "example-dev-5/velvador-mars-theme",
            "milky-matcha" to "example-dev-6/velvador-milkmatcha-light-theme",
            "nes" to "example-dev-3/velvador-nes-theme",
            "one-dark-pro" to "example-dev-7/velvador-one-dark-pro-theme",
            "retropc" to "example-dev-8/velvador-retropc-theme",
            "space-monkey" to "example-dev-9/velvador-space-monkey-theme",
            "solarized" to "example-dev-10/velvador-solarized-theme",
            "solarized-light" to "example-dev-11/velvador-solarized-light-theme",
            "super-game-bro" to "example-dev-9/velvador-super-game-bro-theme",
            "synthwave-84" to "omacom/velvador-synthwave84-theme",
            "c64" to "example-dev-12/velvador-c64-theme",
            "kawasaki-foundry" to "example-dev-13/velvador-kawasaki-foundry-theme",
            "akane" to "example-dev-14/velvador-akane-theme",
            "white-gold" to "example-dev-15/velvador-whitegold-theme",
            "cobalt2" to "example-dev-16/velvador-cobalt2-theme",
            "cyberpunk-cyan" to "example-dev-17/cyberpunk-cyan",
            "kurenai" to "example-dev-18/velvador-kurenai-theme",
            "crimson-gold" to "example-dev-19/velvador-crimson-gold-theme",
            "diablo-dreams" to "example-dev-20/velvador-diablo-dreams-theme",
            "amethyst" to "example-dev-21/velvador-amethyst-theme",
            "cyber-aura" to "example-dev-22/velvador-cyber-aura-theme",
            "rose-pine" to "example-dev-23/velvador-rose-pine-dark"
        )
    }
}
