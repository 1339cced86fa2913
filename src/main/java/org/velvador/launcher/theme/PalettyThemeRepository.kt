/*
 * Picks one random palette by trying a random page of the remote palette API, then a bundled asset
 * catalog, then the built-in PalettyThemeFallback. Both sources pass their chosen object through
 * parsePalettyColorJson. All the work runs on the IO dispatcher, so the suspend function can be
 * called from the main thread.
 */
package org.velvador.launcher.theme

import android.content.Context
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client limits connect and read to 5 seconds each, which bounds how long the remote
 * attempt waits before the catalog is tried.
 */
class PalettyThemeRepository(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
) {

    suspend fun fetchRandomPalette(): VelvadorThemeDefinition = withContext(Dispatchers.IO) {
        // First attempt: Fetch random page from Paletty API
        try {
            // Picks one of 15 pages of 20 entries, with offsets 0, 20, and so on up to 280,
            // because nextInt's upper bound is exclusive.
            val offset = Random.nextInt(0, 15) * 20
            val url = "https://paletty.dev/api/palettes?offset=$offset&limit=20"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "VelvadorLauncher/1.4 (Android)")
                .build()

            // use closes the response on every path, including the early return from inside it.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string()
                    if (!bodyStr.isNullOrBlank()) {
                        val jsonObject = JSONObject(bodyStr)
                        // The API body must be an object with a "palettes" array; a non-success
                        // status, an empty body or an empty array falls through to the asset
                        // catalog.
                        val paletteArray = jsonObject.optJSONArray("palettes")
                        if (paletteArray != null && paletteArray.length() > 0) {
                            val index = Random.nextInt(0, paletteArray.length())
                            val paletteObj = paletteArray.getJSONObject(index)
                            return@withContext parsePalettyColorJson(paletteObj)
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
            // Offline or restricted, fall through to offline assets
        }

        // Second attempt: Load offline catalog from assets/paletty_catalog.json
        try {
            // The asset must be a top-level JSON array, unlike the API's wrapped object; a missing
            // file, bad JSON or a failure in parsePalettyColorJson is caught and leads to the
            // fallback.
            val jsonStr = context.assets.open("paletty_catalog.json").use { stream ->
                InputStreamReader(stream, Charsets.UTF_8).readText()
            }
            val jsonArray = JSONArray(jsonStr)
            if (jsonArray.length() > 0) {
                val index = Random.nextInt(0, jsonArray.length())
                val paletteObj = jsonArray.getJSONObject(index)
                return@withContext parsePalettyColorJson(paletteObj)
            }
        } catch (ignored: Exception) {
            // Failsafe in case asset isn't found or invalid
        }

        // Fallback: Built-in Midnight Paletty Theme
        return@withContext PalettyThemeFallback
    }
}
