/*
 * Downloads RSS and Atom feeds over HTTP and parses each item or entry with a pull parser. Each
 * becomes a NewsArticle with plain-text title and description, an image, a date and a relative
 * age. fetchFeed returns a per-URL result younger than 15 minutes from memory unless forced.
 * Otherwise it fetches, runs parseFeed, readText and toArticle, then stores the result.
 * fetchMixedFeeds runs fetchFeed for all feeds concurrently and merges the lists, ordered by
 * parseDateToMillis.
 */
package org.velvador.launcher.service

import android.text.Html
import android.util.Xml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.velvador.launcher.model.NewsArticle
import org.velvador.launcher.model.NewsFeed
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale

/**
 * Fetches RSS 2.0 and Atom feeds into NewsArticles. An article's id is its link, so likes and
 * dislikes stay with it across refreshes. Each feed is kept for 15 minutes unless a refresh is forced.
 */
class NewsFeedService {

    /**
     * Maps a feed URL to its fetch time and articles. It is locked on every access because
     * fetchMixedFeeds runs fetches in parallel.
     */
    private val cache = mutableMapOf<String, Pair<Long, List<NewsArticle>>>()

    /** Throws when the host fails or the document is no feed. */
    suspend fun fetchFeed(url: String, name: String, forceRefresh: Boolean): List<NewsArticle> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val cached = synchronized(cache) { cache[url] }
        // 15 × 60 × 1000 = 900,000 ms.
        if (!forceRefresh && cached != null && now - cached.first < 15 * 60 * 1000L) return@withContext cached.second
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        conn.instanceFollowRedirects = true
        try {
            if (conn.responseCode != 200) throw Exception("Feed responded with HTTP ${conn.responseCode}")
            // The fetch time is passed as now, so a cached article's timeAgo stays relative to
            // when it was fetched, not to when it is read.
            val articles = conn.inputStream.use { parseFeed(it, name, now) }
            synchronized(cache) { cache[url] = now to articles }
            articles
        } finally {
            conn.disconnect()
        }
    }

    /** Every feed at once; a feed that fails is left out. Newest first, one article per link. */
    suspend fun fetchMixedFeeds(feeds: List<NewsFeed>, forceRefresh: Boolean): List<NewsArticle> = coroutineScope {
        // A feed that fails becomes an empty list, so one bad feed cannot fail the rest.
        // distinctBy keeps the first copy in feed order, and undated articles (0) sort last.
        feeds.map { feed -> async { runCatching { fetchFeed(feed.url, feed.name, forceRefresh) }.getOrDefault(emptyList()) } }
            .awaitAll().flatten()
            .distinctBy { it.link }
            .sortedByDescending { parseDateToMillis(it.pubDate) }
    }

    /** RFC 822 dates of RSS (with or without weekday, numeric or named zone) and ISO 8601 of Atom; 0 if none fits. */
    fun parseDateToMillis(pubDate: String): Long {
        val s = pubDate.trim()
        if (s.isEmpty()) return 0L
        // The return inside runCatching leaves the function on success. A parse failure falls
        // through to the patterns.
        runCatching { return OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        for (pattern in listOf("EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd")) {
            // English locale lets month and weekday names parse on any device. Non-lenient parsing
            // rejects out-of-range fields.
            val format = SimpleDateFormat(pattern, Locale.ENGLISH).apply { isLenient = false }
            runCatching { return format.parse(s)!!.time }
        }
        return 0L
    }

    private fun parseFeed(input: InputStream, name: String, now: Long): List<NewsArticle> {
        val parser = Xml.newPullParser()
        // With namespaces off, prefixed tags such as media:content, content:encoded and dc:date
        // arrive under their literal qualified names.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        val articles = mutableListOf<NewsArticle>()
        var feedTitle = ""
        var item: MutableMap<String, String>? = null
        var isFeed = false
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Closing an item or entry emits the collected article. Without a name, the feed's own
            // title is used as the source.
            if (parser.eventType == XmlPullParser.END_TAG && parser.name in listOf("item", "entry")) {
                item?.let { articles.add(toArticle(it, name.ifBlank { feedTitle }, now)) }
                item = null
                continue
            }
            if (parser.eventType != XmlPullParser.START_TAG) continue
            val tag = parser.name
            val attr = { a: String -> parser.getAttributeValue(null, a) ?: "" }
            when {
                tag == "rss" || tag == "feed" || tag == "rdf:RDF" -> isFeed = true
                tag == "item" || tag == "entry" -> item = mutableMapOf()
                // Outside any item, only the first title is kept as the feed title. Other
                // channel-level tags are skipped.
                item == null -> if (tag == "title" && feedTitle.isEmpty()) feedTitle = readText(parser).trim()
                // Atom links carry href. Alternate or rel-less links set the link, the last one
                // winning. An image enclosure gives the image. RSS <link> has no href and falls to
                // the text case below.
                tag == "link" && attr("href").isNotEmpty() -> when (attr("rel")) {
                    "", "alternate" -> item["link"] = attr("href")
                    "enclosure" -> if (attr("type").startsWith("image")) item.putIfAbsent("image", attr("href"))
                }
                tag == "media:content" || tag == "media:thumbnail" || (tag == "enclosure" && attr("type").startsWith("image")) -> {
                    if (attr("url").isNotEmpty() && (attr("medium").let { it.isEmpty() || it == "image" })) item.putIfAbsent("image", attr("url"))
                }
                // putIfAbsent keeps the first occurrence of each tag. readText consumes the
                // element through its end tag.
                tag in listOf("title", "link", "guid", "id", "description", "summary", "content", "content:encoded", "pubDate", "published", "updated", "dc:date") -> {
                    item.putIfAbsent(tag, readText(parser))
                }
            }
        }
        // The whole document is read before deciding. Only an rss, feed or rdf:RDF element marks
        // it as a feed.
        if (!isFeed) throw Exception("Not an RSS or Atom feed")
        return articles
    }

    /** The text of the current element, nested elements' text included. */
    private fun readText(parser: XmlPullParser): String {
        // The depth at the start tag is the depth of its matching end tag, which ends the loop.
        // Text of nested elements is appended on the way.
        val depth = parser.depth
        val sb = StringBuilder()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.depth == depth) break
            if (parser.eventType == XmlPullParser.TEXT) sb.append(parser.text)
        }
        return sb.toString()
    }

    private fun toArticle(item: Map<String, String>, source: String, now: Long): NewsArticle {
        val link = (item["link"] ?: item["guid"] ?: item["id"] ?: "").trim()
        val html = item["description"] ?: item["summary"] ?: item["content:encoded"] ?: item["content"] ?: ""
        // Without an explicit image, the first <img src> in the description or encoded content is
        // used.
        val image = item["image"] ?: Regex("<img[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
            .find(html + (item["content:encoded"] ?: ""))?.groupValues?.get(1)
        val date = (item["pubDate"] ?: item["published"] ?: item["updated"] ?: item["dc:date"] ?: "").trim()
        return NewsArticle(
            id = link.ifEmpty { item["title"] ?: "" },
            title = plainText(item["title"] ?: ""),
            link = link,
            description = plainText(html).take(300),
            imageUrl = image,
            sourceName = source,
            pubDate = date,
            timeAgo = timeAgo(parseDateToMillis(date), now)
        )
    }

    /**
     * Tags become spaces first so adjacent words don't merge. fromHtml then decodes entities, and
     * whitespace runs are collapsed.
     */
    private fun plainText(html: String): String =
        Html.fromHtml(html.replace(Regex("<[^>]*>"), " "), Html.FROM_HTML_MODE_LEGACY).toString().replace(Regex("\\s+"), " ").trim()

    private fun timeAgo(millis: Long, now: Long): String {
        if (millis <= 0L) return ""
        // Future dates clamp to 0 and show "now". For example, 150 minutes gives "2h ago" and 3000
        // minutes gives 3000 / 1440 = 2, so "2d ago".
        val minutes = (now - millis).coerceAtLeast(0L) / 60000
        return when {
            minutes < 1 -> "now"
            minutes < 60 -> "${minutes}m ago"
            minutes < 24 * 60 -> "${minutes / 60}h ago"
            else -> "${minutes / (24 * 60)}d ago"
        }
    }
}
