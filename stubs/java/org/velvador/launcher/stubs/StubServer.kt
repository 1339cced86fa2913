// Stand-in for every outside server the app calls, for tests and runs on this machine (no network here).
// One loopback server: HTTPS on 443 and HTTP on 80 for the fixed host names (open-meteo forecast/marine/
// geocoding, ip-api.com, ipapi.co, paletty.dev, api.github.com + raw.githubusercontent.com, the news feed
// hosts, generativelanguage.googleapis.com, api.anthropic.com, api.openai.com), which stubs/hosts points at
// 127.0.0.1 and stubs/stub.p12 certifies; and HTTP on 127.0.0.1:18080 ([LOCAL]) for the endpoints the settings
// name (Ollama, OpenAI-style/OpenWebUI, Rocket.Chat, the wallpaper colour API), and on 127.0.0.1:11434 and :3000,
// the default endpoints that AiModelProvider gives Ollama and OpenWebUI. Answers are built from
// stubs/data/*.txt by each request's own parameters; the LLM stand-ins reply from the prompt they are sent.
package org.velvador.launcher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    const val PORT = 18080
    const val LOCAL = "http://127.0.0.1:$PORT"

    private class Reply(val code: Int, val type: String, val bytes: ByteArray)
    private class City(f: List<String>) {
        val name = f[0]; val country = f[1]; val lat = f[2].toDouble(); val lon = f[3].toDouble(); val tz = f[4]
        val now = f.subList(5, 14).map { it.toDouble() }
        val daily = f.subList(14, 18).map { row -> row.split(' ').map { it.toDouble() } }
    }

    private fun data(name: String) = File("stubs/data/$name").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|') }
    private val cities by lazy { data("cities.txt").map { City(it) } }
    private val chat by lazy { data("chat.txt").groupBy({ it[0] }, { msg(it[1], it[2], "") }).mapValues { it.value.toMutableList() } }
    private val models by lazy { data("llm.txt").map { it[0] } }

    /** Starts the server once per JVM (a second Robolectric sandbox finds it running). A port that another JVM's
     *  StubServer already holds (two test runs on one machine) is left to that one. */
    @Synchronized
    fun start() {
        if (System.getProperty("velvador.stubs") != null) return
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File("stubs/stub.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        for (port in listOf(443, 80, PORT, 11434, 3000)) try {
            val address = InetSocketAddress("127.0.0.1", port)
            val s = if (port == 443) HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(ssl) } else HttpServer.create(address, 0)
            s.createContext("/") { handle(it) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            s.start()
        } catch (_: BindException) {
        }
        System.setProperty("velvador.stubs", LOCAL)
    }

    private fun handle(ex: HttpExchange) {
        val r = try {
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            route(ex.requestHeaders.getFirst("Host") ?: "", ex.requestURI.rawPath, q, body) { ex.requestHeaders.getFirst(it) ?: "" }
        } catch (e: Exception) {
            // Any exception, such as a missing latitude making getValue throw, comes back as a 500
            // with the exception text, where the real services answer bad parameters with their
            // own 4xx error bodies.
            json(JSONObject().put("error", e.toString()), 500)
        }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
        ex.responseBody.use { it.write(r.bytes) }
    }

    private fun route(hostPort: String, path: String, q: Map<String, String>, body: String, header: (String) -> String): Reply {
        val host = hostPort.substringBefore(':')
        val home = cities[0]
        val key = q["key"] ?: header("x-api-key").ifBlank { header("Authorization").removePrefix("Bearer ").trim() }
        // Only the presence of a key is checked, so any non-blank key or Bearer token passes,
        // whereas the real APIs reject unknown keys with 401.
        if (host in setOf("api.openai.com", "api.anthropic.com", "generativelanguage.googleapis.com") && key.isBlank())
            return json(JSONObject().put("error", JSONObject().put("message", "No API key provided")), 401)
        feed(host + path)?.let { return it }
        return when {
            host == "ip-api.com" && path == "/json" -> json(JSONObject().put("status", "success").put("city", home.name)
                .put("country", home.country).put("lat", home.lat).put("lon", home.lon).put("timezone", home.tz).put("query", "127.0.0.1"))
            host == "ipapi.co" && path == "/json/" -> json(JSONObject().put("ip", "127.0.0.1").put("city", home.name)
                .put("country_name", home.country).put("latitude", home.lat).put("longitude", home.lon).put("timezone", home.tz))
            host == "raw.githubusercontent.com" -> data("github.txt").find { "/${it[0]}/${it[1]}/${it[2]}/${it[3]}" == path }
                ?.let { png(it[4]) } ?: Reply(404, "text/plain", "404: Not Found".toByteArray())
            host == "api.github.com" && path.startsWith("/repos/") -> github(path, q["ref"] ?: "main")
            path.startsWith("/img/") && path.endsWith(".png") -> png(path.removePrefix("/img/").removeSuffix(".png"))
            path == "/v1/forecast" -> forecast(q)
            path == "/v1/marine" -> marine(q)
            path == "/v1/search" -> geocode(q)
            path == "/api/palettes" -> palettes(q["offset"]?.toInt() ?: 0, q["limit"]?.toInt() ?: 20)
            path == "/api/v1/search" -> wallpapers(q, "http://$hostPort")
            path == "/api/v1/chat.postMessage" -> postMessage(JSONObject(body), header("X-User-Id"), header("X-Auth-Token"))
            path == "/api/v1/channels.history" -> history(q["roomName"] ?: q["roomId"] ?: "", q["count"]?.toInt() ?: 20, header("X-Auth-Token"))
            else -> llm(path, if (body.isBlank()) JSONObject() else JSONObject(body))
        }
    }

    private fun json(o: Any, code: Int = 200) = Reply(code, "application/json", o.toString().toByteArray())

    private fun png(hex: String): Reply {
        val img = BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB)
        val rgb = hex.removePrefix("#").toInt(16)
        for (x in 0 until 32) for (y in 0 until 18) img.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        return Reply(200, "image/png", out.toByteArray())
    }

    private fun nearest(q: Map<String, String>): City {
        val lat = q.getValue("latitude").toDouble(); val lon = q.getValue("longitude").toDouble()
        return cities.minBy { (it.lat - lat).pow(2) + ((it.lon - lon) * cos(Math.toRadians(lat))).pow(2) }
    }

    /** open-meteo /v1/forecast: the nearest city's readings, only the current and daily fields asked for. */
    private fun forecast(q: Map<String, String>): Reply {
        val c = nearest(q)
        val tz = if (q["timezone"] == "auto") c.tz else q["timezone"] ?: "GMT"
        val local = ZonedDateTime.now(ZoneId.of(tz))
        // Only wind_speed_unit=kn is converted (the stored value is taken as km/h and divided by
        // 1.852); ms, mph and temperature_unit=fahrenheit are ignored, though open-meteo supports
        // them.
        val kn = if (q["wind_speed_unit"] == "kn") 1 / 1.852 else 1.0
        // is_day is 1 for local hours 6 to 17, not derived from sunrise and sunset as open-meteo
        // derives it.
        val now = mapOf("temperature_2m" to c.now[0], "apparent_temperature" to c.now[1], "relative_humidity_2m" to c.now[2].toInt(),
            "wind_speed_10m" to c.now[3] * kn, "wind_direction_10m" to c.now[4].toInt(), "weather_code" to c.now[5].toInt(),
            "is_day" to if (local.hour in 6..17) 1 else 0)
        val current = JSONObject().put("time", local.truncatedTo(ChronoUnit.MINUTES).toLocalDateTime().toString()).put("interval", 900)
        q["current"]?.split(',')?.forEach { f -> now[f]?.let { current.put(f, it) } }
        // Daily data always covers seven days from today, because forecast_days and past_days are
        // ignored, though open-meteo honours both.
        val daily = JSONObject().put("time", JSONArray((0..6).map { LocalDate.now(ZoneId.of(tz)).plusDays(it.toLong()).toString() }))
        val days = listOf("weather_code", "temperature_2m_max", "temperature_2m_min", "precipitation_probability_max")
        q["daily"]?.split(',')?.forEach { f -> days.indexOf(f).takeIf { it >= 0 }?.let { i ->
            daily.put(f, JSONArray(c.daily[i].map { v -> if (i == 1 || i == 2) v else v.toInt() })) } }
        val out = JSONObject().put("latitude", c.lat).put("longitude", c.lon).put("timezone", tz).put("current", current)
        if (q["daily"] != null) out.put("daily", daily)
        return json(out)
    }

    private fun marine(q: Map<String, String>): Reply {
        val c = nearest(q)
        val now = mapOf("wave_height" to c.now[6], "wave_period" to c.now[7], "wave_direction" to c.now[8].toInt())
        // The time is UTC even when a timezone is asked for, and only current values are answered;
        // hourly and daily requests get nothing, unlike the real marine API.
        val current = JSONObject().put("time", ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES).toLocalDateTime().toString())
        q["current"]?.split(',')?.forEach { f -> now[f]?.let { current.put(f, it) } }
        return json(JSONObject().put("latitude", c.lat).put("longitude", c.lon).put("current", current))
    }

    /** geocoding-api /v1/search: the cities whose name starts with the query, at most `count`. */
    private fun geocode(q: Map<String, String>): Reply {
        val found = cities.filter { it.name.startsWith(q["name"]?.trim() ?: "", ignoreCase = true) }.take(q["count"]?.toInt() ?: 10)
        val out = JSONObject().put("generationtime_ms", 0.1)
        if (found.isNotEmpty()) out.put("results", JSONArray(found.mapIndexed { i, c -> JSONObject().put("id", i + 1).put("name", c.name)
            .put("latitude", c.lat).put("longitude", c.lon).put("country", c.country).put("timezone", c.tz) }))
        return json(out)
    }

    /** paletty.dev /api/palettes: the catalogue (stubs/data/palettes.txt repeated to 300 places) from offset. */
    private fun palettes(offset: Int, limit: Int): Reply {
        val all = data("palettes.txt")
        val page = (offset until minOf(offset + limit, 300)).map { all[it % all.size] }.map { p ->
            val colors = JSONObject()
            p[4].split(' ').forEach { colors.put(it.substringBefore('='), it.substringAfter('=')) }
            JSONObject().put("id", p[0]).put("slug", p[0]).put("name", p[1]).put("is_dark", p[2].toBoolean())
                .put("author", JSONObject().put("username", p[3])).put("colors", colors)
        }
        return json(JSONObject().put("palettes", JSONArray(page)).put("total", 300).put("offset", offset).put("limit", limit))
    }

    /** api.github.com /repos/{owner}/{repo}/contents/{folder}?ref=: the images listed for that folder. */
    private fun github(path: String, ref: String): Reply {
        val repo = path.removePrefix("/repos/").substringBefore("/contents/")
        val folder = path.substringAfter("/contents/").trim('/')
        val files = data("github.txt").filter { it[0] == repo && it[1] == ref && it[2] == folder }
        if (files.isEmpty()) return json(JSONObject().put("message", "Not Found"), 404)
        return json(JSONArray(files.map { JSONObject().put("name", it[3]).put("path", "$folder/${it[3]}").put("type", "file")
            .put("download_url", "https://raw.githubusercontent.com/$repo/$ref/$folder/${it[3]}") }))
    }

    private fun lab(hex: String): List<Double> {
        val v = hex.removePrefix("#").toInt(16)
        val (r, g, b) = listOf(v shr 16, v shr 8, v).map { (it and 255) / 255.0 }.map { if (it > 0.04045) ((it + 0.055) / 1.055).pow(2.4) else it / 12.92 }
        val xyz = listOf((0.4124 * r + 0.3576 * g + 0.1805 * b) / 0.95047, 0.2126 * r + 0.7152 * g + 0.0722 * b, (0.0193 * r + 0.1192 * g + 0.9505 * b) / 1.08883)
        val (x, y, z) = xyz.map { if (it > 0.008856) Math.cbrt(it) else 7.787 * it + 16.0 / 116 }
        return listOf(116 * y - 16, 500 * (x - y), 200 * (y - z))
    }

    /** Wallpaper colour API /api/v1/search: wallpapers whose colours lie within `tolerance` (CIE76 distance in Lab,
     *  whatever metric is named) of the query colours or preset, nearest first. */
    private fun wallpapers(q: Map<String, String>, base: String): Reply {
        val rows = data("wallpapers.txt")
        val query = q["colors"] ?: ""
        val wanted = if (query.startsWith("#")) query.split(',') else rows.find { it[0] == "preset $query" }?.get(1)?.split(' ')
            ?: return json(JSONObject().put("detail", "Unknown preset '$query'"), 422)
        val tolerance = q["tolerance"]?.toDouble() ?: 35.0
        val cat = q["category"]
        val scored = rows.filter { !it[0].startsWith("preset") && (cat == null || it[1] == cat) }.map { w ->
            val mine = w[5].split(' ')
            w to wanted.map { h -> mine.minOf { m -> lab(h).zip(lab(m)) { a, b -> (a - b).pow(2) }.sum().let(::sqrt) } }.average()
        }.filter { it.second <= tolerance }.sortedBy { it.second }
        val page = scored.drop(q["offset"]?.toInt() ?: 0).take(q["limit"]?.toInt() ?: 20).map { (w, d) ->
            val img = "$base/img/${w[5].substring(1, 7)}.png"
            JSONObject().put("id", w[0]).put("path", img).put("thumbs", JSONObject().put("large", img).put("small", img))
                .put("category", w[1]).put("resolution", w[2]).put("purity", "sfw").put("favorites", w[3].toInt()).put("views", w[4].toInt())
                .put("distance_score", d).put("colors", JSONArray(w[5].split(' ').map { JSONObject().put("hex", it) }))
        }
        return json(JSONObject().put("results", JSONArray(page)).put("total", scored.size))
    }

    /** RSS/Atom feed hosts: the feed of stubs/data/feeds.txt that host+path names, its items dated back from now. */
    private fun feed(key: String): Reply? {
        val lines = data("feeds.txt")
        val start = lines.indexOfFirst { it[0] == "feed" && it[1] == key }.takeIf { it >= 0 } ?: return null
        val (_, _, kind, title) = lines[start]
        val site = "https://" + key.substringBefore('/')
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val items = lines.drop(start + 1).takeWhile { it[0] == "item" }.map { f ->
            val (_, itemTitle, path, summary, hoursAgo) = f
            val colour = f[5]
            val at = ZonedDateTime.now(ZoneOffset.UTC).minusHours(hoursAgo.toLong()).truncatedTo(ChronoUnit.SECONDS)
            val img = if (colour.isBlank()) "" else "$site/img/${colour.removePrefix("#")}.png"
            if (kind == "atom") "<entry><title>${esc(itemTitle)}</title><link rel=\"alternate\" href=\"${esc(site + path)}\"/><id>${esc(site + path)}</id>" +
                "<published>$at</published><updated>$at</updated><summary>${esc(summary)}</summary>" +
                (if (img.isEmpty()) "" else "<link rel=\"enclosure\" type=\"image/png\" href=\"$img\"/>") + "</entry>"
            else "<item><title>${esc(itemTitle)}</title><link>${esc(site + path)}</link><guid>${esc(site + path)}</guid><description>${esc(summary)}</description>" +
                "<pubDate>${DateTimeFormatter.RFC_1123_DATE_TIME.format(at)}</pubDate>" +
                (if (img.isEmpty()) "" else "<enclosure url=\"$img\" type=\"image/png\" length=\"0\"/><media:content url=\"$img\" medium=\"image\"/>") + "</item>"
        }.joinToString("\n")
        val xml = if (kind == "atom") "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>${esc(title)}</title><id>$site/</id>" +
            "<updated>${ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)}</updated>\n$items\n</feed>"
        else "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>${esc(title)}</title><link>$site/</link>" +
            "<description>${esc(title)}</description>\n$items\n</channel></rss>"
        return Reply(200, if (kind == "atom") "application/atom+xml" else "application/rss+xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n$xml").toByteArray())
    }

    private fun msg(user: String, text: String, alias: String) = JSONObject().put("_id", "m" + System.nanoTime()).put("msg", text)
        .put("ts", ZonedDateTime.now(ZoneOffset.UTC).toString()).put("u", JSONObject().put("_id", user).put("username", user).put("name", user))
        .apply { if (alias.isNotBlank()) put("alias", alias) }

    private fun postMessage(b: JSONObject, user: String, token: String): Reply {
        // Only non-blank X-User-Id and X-Auth-Token headers are required; neither is checked
        // against a login as a real Rocket.Chat server does, and the message is filed under
        // whatever user id is sent.
        if (user.isBlank() || token.isBlank()) return json(JSONObject().put("status", "error").put("message", "You must be logged in to do this."), 401)
        val room = b.optString("channel").removePrefix("#")
        val list = synchronized(chat) { chat[room] } ?: return json(JSONObject().put("success", false).put("error", "The channel does not exist"), 400)
        val m = msg(user, b.optString("text"), b.optString("alias")).put("rid", room)
        synchronized(chat) { list.add(m) }
        return json(JSONObject().put("success", true).put("channel", room).put("ts", System.currentTimeMillis()).put("message", m))
    }

    private fun history(room: String, count: Int, token: String): Reply {
        // Only the token's presence is checked, and the reply is always the newest count messages;
        // the latest, oldest and offset parameters that the real channels.history takes are
        // ignored.
        if (token.isBlank()) return json(JSONObject().put("status", "error").put("message", "You must be logged in to do this."), 401)
        val list = synchronized(chat) { chat[room.removePrefix("#")]?.toList() }
            ?: return json(JSONObject().put("success", false).put("errorType", "error-room-not-found").put("error", "The required \"roomName\" param provided does not match any channel [error-room-not-found]"), 400)
        return json(JSONObject().put("success", true).put("messages", JSONArray(list.reversed().take(count))).put("count", minOf(count, list.size)))
    }

    /** The LLM endpoints: each replies with a short text built from the last user text of the request, in its provider's shape. */
    private fun llm(path: String, b: JSONObject): Reply {
        val model = b.optString("model").ifBlank { path.substringAfter("/models/", "").substringBefore(':') }
        fun say(text: String) = "Stand-in $model heard: " + text.trim().take(200)
        fun lastUser(arr: JSONArray?, field: (JSONObject) -> String) =
            (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }.lastOrNull { it.optString("role") == "user" }?.let(field) ?: ""
        return when {
            path == "/api/tags" -> json(JSONObject().put("models", JSONArray(models.map { JSONObject().put("name", it).put("model", it) })))
            path == "/v1/models" -> json(JSONObject().put("object", "list").put("data", JSONArray(models.map { JSONObject().put("id", it).put("object", "model") })))
            path == "/v1beta/models" -> json(JSONObject().put("models", JSONArray(models.map { JSONObject().put("name", "models/$it") })))
            // A single JSON object with done true is always returned, whatever the stream field
            // says, whereas the real /api/generate streams newline-delimited chunks unless stream
            // is false.
            path == "/api/generate" -> if (model !in models) json(JSONObject().put("error", "model \"$model\" not found, try pulling it first"), 404)
                else json(JSONObject().put("model", model).put("done", true)
                    .put("response", say(b.optString("prompt").substringAfterLast("User: ").substringBeforeLast("\nAgent:"))))
            // stream is ignored here as well: the whole reply comes as one chat.completion object,
            // never as server-sent events.
            path.endsWith("/chat/completions") -> json(JSONObject().put("object", "chat.completion").put("model", model).put("choices", JSONArray()
                .put(JSONObject().put("index", 0).put("finish_reason", "stop").put("message", JSONObject().put("role", "assistant")
                    .put("content", say(lastUser(b.optJSONArray("messages")) { it.optString("content") }))))))
            // input_tokens is the request's character length divided by four and output_tokens a
            // fixed 12, not real token counts; e.g. a 400-character body reports 100.
            path == "/v1/messages" -> json(JSONObject().put("type", "message").put("role", "assistant").put("model", model)
                .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", say(lastUser(b.optJSONArray("messages")) { it.optString("content") }))))
                .put("usage", JSONObject().put("input_tokens", b.toString().length / 4).put("output_tokens", 12)))
            path.startsWith("/v1beta/models/") && path.endsWith(":generateContent") -> {
                // Only the first part of the last user content is read, so any text in later parts
                // is left out of the reply.
                val text = say(lastUser(b.optJSONArray("contents")) { it.getJSONArray("parts").getJSONObject(0).optString("text") })
                json(JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", JSONObject().put("role", "model")
                    .put("parts", JSONArray().put(JSONObject().put("text", text)))))).put("usageMetadata", JSONObject()
                    .put("promptTokenCount", b.toString().length / 4).put("candidatesTokenCount", text.length / 4).put("totalTokenCount", (b.toString().length + text.length) / 4)))
            }
            else -> json(JSONObject().put("error", "Not Found"), 404)
        }
    }
}
