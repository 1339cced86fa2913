/*
 * Holds a fixed catalogue of news feeds, the feeds picked by default, and a rule that turns a
 * feed's category into a theme colour. Each NewsFeed here is built from four positional strings,
 * and the fourth is a category that getAccentColor matches exactly, so the two must be spelt
 * alike. The default URL set uses only addresses that also appear in the catalogue. All values are
 * read-only and are built together the first time the object is accessed; the colour lookup needs
 * a theme supplied by the caller.
 */
package org.velvador.launcher.model

import androidx.compose.ui.graphics.Color
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * As a Kotlin object, its feeds, list and set are created once and shared by every caller; they
 * are exposed through read-only List and Set types, so callers cannot add or remove entries
 * through them.
 */
object CuratedTechFeeds {
    /**
     * Synthetic entry for the blended view: where other entries pass a feed address as the second
     * argument, this one passes the key "curated_mix", and its category "Curated Mix" maps to the
     * theme's primary colour in getAccentColor.
     */
    val curatedMixFeed = NewsFeed(
        "Curated News",
        "curated_mix",
        "Blended top news feeds tailored by your likes & dislikes.",
        "Curated Mix"
    )

    /**
     * Eight addresses, each of which also appears as the second argument of an entry in allFeeds:
     * two from Australian News, four from Top Tech News, one from Developer and one from
     * Cybersecurity. Because this is a Set, a repeated address collapses to one element. Checking
     * an address against it is an exact string comparison, so each address must match its
     * catalogue entry character for character, trailing slash included.
     */
    val defaultMixedFeedUrls = setOf(
        "https://manlyobserver.com.au/feed/",
        "https://www.abc.net.au/news/feed/45910/rss.xml",
        "https://techcrunch.com/feed/",
        "https://www.theverge.com/rss/index.xml",
        "https://feeds.arstechnica.com/arstechnica/index",
        "https://www.wired.com/feed/rss",
        "https://news.ycombinator.com/rss",
        "https://thehackernews.com/feeds/posts/default"
    )

    /**
     * Passes exactly the same four arguments as the TechCrunch entry in allFeeds, so editing one
     * without the other makes them differ.
     */
    val defaultFeed = NewsFeed(
        "TechCrunch",
        "https://techcrunch.com/feed/",
        "Startup and tech industry news from TechCrunch.",
        "Top Tech News"
    )

    /**
     * Forty-six entries grouped into category blocks and kept in declaration order. Every category
     * string used here has its own branch in getAccentColor, so none of these feeds falls through
     * to the info colour. For example, "Cloud & Infra" shares the tertiary colour with
     * "Developer", and only "Cybersecurity" takes the error colour. A new category, or a typo such
     * as "Cyber Security", would get theme.colors.info without any warning, because the matching
     * is exact and case-sensitive.
     */
    val allFeeds = listOf(
        // Australian News
        NewsFeed("Manly Observer", "https://manlyobserver.com.au/feed/", "Hyperlocal news for Manly and Sydney's Northern Beaches.", "Australian News"),
        NewsFeed("ABC News (Top Stories)", "https://www.abc.net.au/news/feed/45910/rss.xml", "National and world headlines from the Australian Broadcasting Corporation.", "Australian News"),
        NewsFeed("ABC News (Just In)", "https://www.abc.net.au/news/feed/51120/rss.xml", "Breaking live news updates from the Australian Broadcasting Corporation.", "Australian News"),
        NewsFeed("ABC News Sydney", "https://www.abc.net.au/news/feed/45924/rss.xml", "Sydney and NSW regional news and stories from the ABC.", "Australian News"),
        NewsFeed("The Guardian Australia", "https://www.theguardian.com/australia-news/rss", "Australian news, politics, and culture.", "Australian News"),

        // Top Tech News
        NewsFeed("TechCrunch", "https://techcrunch.com/feed/", "Startup and tech industry news from TechCrunch.", "Top Tech News"),
        NewsFeed("The Verge", "https://www.theverge.com/rss/index.xml", "Everything The Verge publishes.", "Top Tech News"),
        NewsFeed("Ars Technica", "https://feeds.arstechnica.com/arstechnica/index", "In-depth tech and science reporting.", "Top Tech News"),
        NewsFeed("Wired", "https://www.wired.com/feed/rss", "Stories on technology and culture.", "Top Tech News"),
        NewsFeed("Engadget", "https://www.engadget.com/rss.xml", "Gadget news and reviews.", "Top Tech News"),
        NewsFeed("Techmeme", "https://www.techmeme.com/feed.xml", "The tech stories that matter today.", "Top Tech News"),
        NewsFeed("TechRadar", "https://www.techradar.com/rss", "Consumer technology news and reviews.", "Top Tech News"),
        NewsFeed("BBC Technology", "https://feeds.bbci.co.uk/news/technology/rss.xml", "BBC global technology coverage.", "Top Tech News"),
        NewsFeed("Digital Trends", "https://www.digitaltrends.com/feed/", "Tech products and emerging trends.", "Top Tech News"),
        NewsFeed("GeekWire", "https://www.geekwire.com/feed/", "Tech industry news, cloud, and startups.", "Top Tech News"),

        // Mobile & Android
        NewsFeed("Android Police", "https://www.androidpolice.com/feed/", "Android news, reviews, and apps.", "Mobile & Android"),
        NewsFeed("9to5Google", "https://9to5google.com/feed/", "Google, Android, and Pixel ecosystem.", "Mobile & Android"),

        // Developer
        NewsFeed("Hacker News", "https://news.ycombinator.com/rss", "The front page of Hacker News.", "Developer"),
        NewsFeed("Slashdot", "https://rss.slashdot.org/Slashdot/slashdotMain", "News for Nerds, Stuff that Matters.", "Developer"),
        NewsFeed("Hacker Noon", "https://hackernoon.com/feed", "Independent tech stories by engineers.", "Developer"),
        NewsFeed("Martin Fowler", "https://martinfowler.com/feed.atom", "Software architecture and engineering thought.", "Developer"),
        NewsFeed("Simon Willison", "https://simonwillison.net/atom/everything/", "AI, Python, and open-source web dev log.", "Developer"),
        NewsFeed("Overreacted", "https://overreacted.io/rss.xml", "Dan Abramov's web development blog.", "Developer"),
        NewsFeed("Netflix TechBlog", "https://medium.com/feed/netflix-techblog", "Engineering and architecture at Netflix.", "Developer"),
        NewsFeed(".NET Blog", "https://devblogs.microsoft.com/dotnet/feed/", "Microsoft .NET runtime and developer news.", "Developer"),
        NewsFeed("Apple Developer", "https://developer.apple.com/news/rss/news.rss", "Apple platforms and SDK updates.", "Developer"),
        NewsFeed("Windows Blog", "https://blogs.windows.com/feed/", "Official Windows platform updates.", "Developer"),
        NewsFeed("CSS-Tricks", "https://css-tricks.com/feed/", "Tips and tricks for web developers.", "Developer"),

        // Cybersecurity
        NewsFeed("The Hacker News", "https://thehackernews.com/feeds/posts/default", "Cybersecurity and info-sec news.", "Cybersecurity"),
        NewsFeed("Schneier on Security", "https://www.schneier.com/blog/atom.xml", "Bruce Schneier on security and cryptography.", "Cybersecurity"),
        NewsFeed("Dark Reading", "https://www.darkreading.com/rss.xml", "Cybersecurity operations and defense.", "Cybersecurity"),
        NewsFeed("CISA Alerts", "https://us-cert.cisa.gov/ncas/alerts.xml", "US Cybersecurity & Infrastructure advisories.", "Cybersecurity"),
        NewsFeed("SANS Internet Storm", "https://isc.sans.edu/rssfeed.xml", "Global threat radar and incident handling.", "Cybersecurity"),
        NewsFeed("AWS Security", "https://aws.amazon.com/blogs/security/feed/", "Amazon Web Services security blog.", "Cybersecurity"),
        NewsFeed("CERT-FR", "https://www.cert.ssi.gouv.fr/feed/", "French National Cybersecurity Agency.", "Cybersecurity"),

        // Cloud & Infra
        NewsFeed("Cloudflare Blog", "https://blog.cloudflare.com/rss/", "Internet infrastructure and security.", "Cloud & Infra"),
        NewsFeed("Kubernetes", "https://kubernetes.io/feed.xml", "Kubernetes project announcements.", "Cloud & Infra"),
        NewsFeed("AWS News", "https://feeds.feedburner.com/AmazonWebServicesBlog", "Amazon Web Services announcements.", "Cloud & Infra"),
        NewsFeed("Azure Blog", "https://azure.microsoft.com/en-us/blog/feed/", "Microsoft Azure cloud announcements.", "Cloud & Infra"),
        NewsFeed("Google Cloud", "https://cloudblog.withgoogle.com/rss/", "Google Cloud news and technology.", "Cloud & Infra"),

        // AI & ML
        NewsFeed("Towards Data Science", "https://towardsdatascience.com/feed", "Data science, machine learning, and AI.", "AI & ML"),

        // Products
        NewsFeed("Product Hunt", "https://www.producthunt.com/feed", "The best new tech products every day.", "Products"),

        // Tech Lifestyle
        NewsFeed("How-To Geek", "https://feeds.howtogeek.com/howtogeek", "Tech explainers and how-tos.", "Tech Lifestyle"),
        NewsFeed("Lifehacker", "https://lifehacker.com/rss", "Tips, tricks, and downloads.", "Tech Lifestyle"),

        // Tech Culture
        NewsFeed("Pluralistic", "https://pluralistic.net/feed/", "Daily tech and culture links from Cory Doctorow.", "Tech Culture"),
        NewsFeed("Reddit r/technology", "https://www.reddit.com/r/technology/.rss", "Reddit technology community headlines.", "Tech Culture")
    )

    /** Chip colour of a feed category, taken from the theme so the chip reads on its surface. */
    fun getAccentColor(category: String, theme: VelvadorThemeDefinition): Color = when (category) {
        "Curated Mix", "Australian News" -> theme.colors.primary
        "Top Tech News", "Mobile & Android" -> theme.colors.secondary
        "Developer", "Cloud & Infra" -> theme.colors.tertiary
        "Cybersecurity" -> theme.colors.error
        "AI & ML", "Products" -> theme.colors.success
        "Tech Lifestyle", "Tech Culture" -> theme.colors.warning
        else -> theme.colors.info
    }
}
