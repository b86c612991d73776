/*
 * Loads the latest posts of a food blog by fetching its homepage, then trying the feeds the page
 * advertises, then a few common feed paths. If no feed yields a post, it falls back to posts
 * scraped from the homepage. Feeds are read as RSS items first and as Atom entries otherwise. The
 * homepage is read from JSON-LD scripts, article elements and heading links. Every candidate
 * passes through postOrNull, and newestDistinctPosts then drops repeated URLs, caps the list and
 * sorts it by date. loadFeedPage continues a feed from page 2 onward through a paged query
 * parameter. The object keeps no mutable state.
 */
package de.dalsanex.buddy.data

import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.jsoup.HttpStatusException
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser

internal object FoodblogLatestPostsLoader {
    /**
     * Failures in URL normalization and in the homepage fetch both surface as the same
     * IllegalStateException. The homepage is parsed before any feed is tried, but its posts are
     * returned only when no feed works, and then at most 10 of them. An IllegalArgumentException
     * is thrown when neither source finds a post.
     */
    fun load(foodblog: Foodblog): FoodblogPostPage {
        val homeUrl = runCatching {
            normalizeFoodblogUrl(foodblog.url)
        }.getOrElse {
            throw IllegalStateException("Die Website ist momentan nicht erreichbar.")
        }
        val homepage = runCatching { fetch(homeUrl) }
            .getOrElse { throw IllegalStateException("Die Website ist momentan nicht erreichbar.") }
        // homepage.url is the address after redirects, so relative links resolve against the page
        // actually served.
        val homepageDocument = Jsoup.parse(homepage.body, homepage.url)
        val homepagePosts = parseHomepage(homepageDocument, homepage.url)
        val discoveredFeedUrls = discoverFeedUrls(homepageDocument, homepage.url)

        // Advertised feeds are tried first. The guessed paths are fetched only when none of the
        // advertised feeds produced a post.
        val feedPage = firstWorkingFeed(discoveredFeedUrls) ?: firstWorkingFeed(commonFeedUrls(homepage.url))
        if (feedPage != null) return feedPage

        if (homepagePosts.isEmpty()) {
            throw IllegalArgumentException("Keine technisch erkennbaren aktuellen Beiträge gefunden.")
        }
        return FoodblogPostPage(
            posts = homepagePosts.take(FALLBACK_POST_LIMIT)
        )
    }

    /**
     * Page 1 is the feed itself, already returned by load, so paging starts at 2. Any HTTP status
     * other than 404 or 410, and any I/O error, propagates to the caller.
     */
    fun loadFeedPage(feedUrl: String, page: Int): List<FoodblogPost> {
        require(page >= 2)
        val response = try {
            fetch(feedPageUrl(feedUrl, page))
        } catch (error: HttpStatusException) {
            // Feeds wissen erst beim Anfragen, wann die letzte Seite erreicht ist.
            // 404/410 bedeuten deshalb "keine weiteren Beiträge" und dürfen nicht als Fehler erscheinen.
            if (error.statusCode == 404 || error.statusCode == 410) return emptyList()
            throw error
        }
        return parseFeed(response.body, response.url)
    }

    /**
     * The lazy sequence stops fetching at the first feed whose parse yields at least one post, and
     * repeated URLs are fetched only once. A fetch or parse failure turns into null and the next
     * URL is tried. The result is null when the list is empty or no feed works, and feedUrl
     * records the post-redirect address.
     */
    private fun firstWorkingFeed(feedUrls: List<String>): FoodblogPostPage? =
        feedUrls.asSequence()
            .distinct()
            .mapNotNull { feedUrl ->
                runCatching {
                    val response = fetch(feedUrl)
                    FoodblogPostPage(
                        posts = parseFeed(response.body, response.url),
                        feedUrl = response.url
                    )
                }.getOrNull()
            }
            .firstOrNull { it.posts.isNotEmpty() }

    internal fun feedPageUrl(feedUrl: String, page: Int): String {
        require(page >= 2)
        return try {
            val feed = URI(feedUrl)
            val query = feed.rawQuery
                ?.split('&')
                ?.filterNot { it.substringBefore('=').lowercase(Locale.ROOT) == "paged" }
                .orEmpty()
            // The one-argument constructor takes the raw parts as they are; the others escape
            // every '%' again.
            URI(
                "${feed.scheme}://${feed.rawAuthority}${feed.rawPath}?" +
                    (query + "paged=$page").joinToString("&") +
                    feed.rawFragment?.let { "#$it" }.orEmpty()
            ).toASCIIString()
        } catch (_: Throwable) {
            feedUrl + (if ('?' in feedUrl) '&' else '?') + "paged=$page"
        }
    }

    /**
     * The XML parser keeps prefixed tag names such as content:encoded and dc:date as they are. The
     * link comes from the link text, from an href attribute, or from a guid only when it is marked
     * as a permalink. The full content is preferred over the description, both for the image and
     * for the excerpt.
     */
    internal fun parseFeed(xml: String, baseUrl: String): List<FoodblogPost> {
        val document = Jsoup.parse(xml, baseUrl, Parser.xmlParser())
        val rssPosts = document.select("item").mapNotNull { item ->
            postOrNull(
                title = item.selectFirst("title")?.text().orEmpty().cleanText(),
                url = firstNotBlank(
                    item.selectFirst("link")?.text(),
                    item.selectFirst("link")?.attr("href"),
                    item.selectFirst("guid[isPermaLink=true]")?.text()
                ).resolveWebUrl(baseUrl),
                date = firstNotBlank(
                    item.selectFirst("pubDate")?.text(),
                    item.selectFirst("published")?.text(),
                    item.selectFirst("updated")?.text(),
                    item.children().firstOrNull {
                        // Direct children are matched by tag name instead of a selector, because
                        // in CSS syntax a colon starts a pseudo-class.
                        it.tagName().equals("dc:date", ignoreCase = true)
                    }?.text()
                ),
                imageUrl = item.feedImageUrl(
                    content = firstNotBlank(
                        item.elementContent("content:encoded"),
                        item.elementContent("description")
                    ),
                    baseUrl = baseUrl
                ),
                excerpt = firstNotBlank(
                    item.elementContent("content:encoded"),
                    item.elementContent("description")
                )
            )
        }
        // Atom entries are read only when the RSS items produced no valid post.
        if (rssPosts.isNotEmpty()) return newestDistinctPosts(rssPosts)

        // The link without rel, or with rel=alternate, is the entry's web page. Other links such
        // as rel=self are used only when no such link exists, and the href attribute wins over
        // link text.
        val atomPosts = document.select("entry").mapNotNull { entry ->
            postOrNull(
                title = entry.selectFirst("title")?.text().orEmpty().cleanText(),
                url = (entry.select("link")
                    .firstOrNull { it.attr("rel").isBlank() || it.attr("rel").equals("alternate", ignoreCase = true) }
                    ?: entry.selectFirst("link"))
                    .let { link -> firstNotBlank(link?.attr("href"), link?.text()) }
                    .resolveWebUrl(baseUrl),
                date = firstNotBlank(entry.selectFirst("published")?.text(), entry.selectFirst("updated")?.text()),
                imageUrl = entry.feedImageUrl(
                    content = firstNotBlank(
                        entry.elementContent("summary"),
                        entry.elementContent("content")
                    ),
                    baseUrl = baseUrl
                ),
                excerpt = firstNotBlank(
                    entry.elementContent("summary"),
                    entry.elementContent("content")
                )
            )
        }
        return newestDistinctPosts(atomPosts)
    }

    /**
     * The three sources are joined in this order, and newestDistinctPosts keeps the first post per
     * URL, so JSON-LD data wins over scraped markup for the same article. Scripts that are not
     * valid JSON become null and add nothing.
     */
    internal fun parseHomepage(document: Document, baseUrl: String): List<FoodblogPost> {
        val jsonLdPosts = document.select("script[type=application/ld+json]")
            .flatMap { script ->
                val json = runCatching { JSONTokener(script.data()).nextValue() }.getOrNull()
                buildList { collectJsonLdPosts(json, baseUrl, this) }
            }

        val articlePosts = document.select("article")
            .mapNotNull { postFromElement(it, baseUrl) }

        // Heading links are taken only inside main and carry no date. abs:href resolves against
        // the document base, with the raw href as fallback.
        val headingPosts = document.select("main h2 a[href], main h3 a[href], main h4 a[href]")
            .mapNotNull { anchor ->
                postOrNull(
                    title = anchor.text().cleanText(),
                    url = anchor.attr("abs:href").ifBlank { anchor.attr("href") }.resolveWebUrl(baseUrl),
                    date = null
                )
            }

        return newestDistinctPosts(jsonLdPosts + articlePosts + headingPosts)
    }

    /**
     * For example, a type "application/rss+xml" is accepted, while "text/xml" counts only if the
     * title contains "feed". Comment feeds are skipped when the title contains "kommentar" or the
     * href contains comments/feed.
     */
    private fun discoverFeedUrls(document: Document, baseUrl: String): List<String> =
        document.select("link[rel~=alternate][href]").mapNotNull { link ->
            val type = link.attr("type").lowercase(Locale.ROOT)
            val title = link.attr("title").lowercase(Locale.GERMAN)
            val href = link.attr("href")
            val isFeedType = "rss" in type || "atom" in type || ("xml" in type && "feed" in title)
            val isCommentFeed = "kommentar" in title || href.lowercase(Locale.ROOT).contains("comments/feed")
            if (!isFeedType || isCommentFeed) return@mapNotNull null
            href.resolveWebUrl(baseUrl)
        }

    private fun commonFeedUrls(homepageUrl: String): List<String> =
        try {
            val base = URI(homepageUrl)
            listOf("/feed/", "/feed.xml", "/rss.xml", "/atom.xml").map { path ->
                URI(base.scheme, base.userInfo, base.host, base.port, path, null, null).toASCIIString()
            }
        } catch (_: Throwable) {
            emptyList()
        }

    /**
     * selectFirst with a selector group returns the first element in document order that matches
     * any alternative. The title falls back from link text to the first heading, then aria-label,
     * then the title attribute, so image-only links can still get a title.
     */
    private fun postFromElement(element: Element, baseUrl: String): FoodblogPost? {
        val anchor = element.selectFirst("h1 a[href], h2 a[href], h3 a[href], h4 a[href], a[rel=bookmark][href], a[href]")
            ?: return null
        val title = firstNotBlank(
            anchor.text(),
            element.selectFirst("h1, h2, h3, h4")?.text(),
            anchor.attr("aria-label"),
            anchor.attr("title")
        ).cleanText()
        val url = anchor.attr("abs:href").ifBlank { anchor.attr("href") }.resolveWebUrl(baseUrl)
        // The machine-readable datetime attribute is preferred over visible time text, which
        // parseDate often cannot read.
        val date = firstNotBlank(
            element.selectFirst("time[datetime]")?.attr("datetime"),
            element.selectFirst("time")?.text(),
            element.selectFirst("meta[itemprop=datePublished]")?.attr("content")
        )
        return postOrNull(
            title = title,
            url = url,
            date = date,
            imageUrl = firstNotBlank(
                element.selectFirst("meta[itemprop=image][content]")?.attr("content"),
                element.selectFirst("img[src]")?.attr("src")
            ).resolveWebUrl(baseUrl),
            excerpt = firstNotBlank(
                element.selectFirst("[itemprop=description]")?.text(),
                element.selectFirst("p")?.text()
            )
        )
    }

    /**
     * The walk descends into every key and array element even after an object matched. Posts
     * nested anywhere, for example in a graph array or inside another article, are therefore
     * collected too. Values that are neither objects nor arrays are ignored.
     */
    private fun collectJsonLdPosts(value: Any?, baseUrl: String, output: MutableList<FoodblogPost>) {
        when (value) {
            is JSONObject -> {
                val types = jsonTypes(value.opt("@type"))
                if (types.any { it in ARTICLE_TYPES }) {
                    postOrNull(
                        title = firstNotBlank(value.optString("headline"), value.optString("name")).cleanText(),
                        url = jsonUrl(value.opt("url")).ifBlank { jsonUrl(value.opt("mainEntityOfPage")) }.resolveWebUrl(baseUrl),
                        date = firstNotBlank(value.optString("datePublished"), value.optString("dateModified")),
                        imageUrl = jsonImageUrl(value.opt("image")).resolveWebUrl(baseUrl),
                        excerpt = value.optString("description")
                    )?.let(output::add)
                }
                for (key in value.keys()) collectJsonLdPosts(value.opt(key), baseUrl, output)
            }
            is JSONArray -> for (index in 0 until value.length()) {
                collectJsonLdPosts(value.opt(index), baseUrl, output)
            }
        }
    }

    /**
     * For example, "BlogPosting" gives ["blogposting"] and ["Recipe", ""] gives ["recipe"], which
     * matches the lowercase ARTICLE_TYPES.
     */
    internal fun jsonTypes(value: Any?): List<String> =
        when (value) {
            is String -> listOf(value.lowercase(Locale.ROOT))
            is JSONArray -> List(value.length()) { value.optString(it) }
                .filter(String::isNotBlank).map { it.lowercase(Locale.ROOT) }
            else -> emptyList()
        }

    private fun jsonUrl(value: Any?): String =
        when (value) {
            is String -> value
            is JSONObject -> firstNotBlank(value.optString("@id"), value.optString("url"))
            else -> ""
        }

    internal fun jsonImageUrl(value: Any?): String =
        when (value) {
            is String -> value
            is JSONObject -> firstNotBlank(value.optString("url"), value.optString("contentUrl"), value.optString("@id"))
            is JSONArray -> List(value.length()) { jsonImageUrl(value.opt(it)) }.firstOrNull(String::isNotBlank).orEmpty()
            else -> ""
        }

    /**
     * Each source ends here, so this is where validity is decided. A title shorter than 3
     * characters after cleaning (such as "Hi"), or a URL that is not http(s) with a host, drops
     * the post. An invalid image becomes an empty string instead of rejecting the post.
     */
    private fun postOrNull(
        title: String,
        url: String?,
        date: String?,
        imageUrl: String? = null,
        excerpt: String? = null
    ): FoodblogPost? {
        val cleanTitle = title.cleanText()
        val cleanUrl = url.orEmpty().trim()
        if (cleanTitle.length < 3 || !cleanUrl.isWebUrl()) return null
        return FoodblogPost(
            title = cleanTitle,
            url = cleanUrl,
            publishedAt = parseDate(date),
            imageUrl = imageUrl.orEmpty().trim().takeIf { it.isWebUrl() }.orEmpty(),
            excerpt = excerpt.cleanExcerpt()
        )
    }

    /**
     * The first element with that tag anywhere below this one is used, not only a direct child.
     */
    private fun Element.elementContent(tagName: String): String =
        getElementsByTag(tagName).firstOrNull()?.let { element ->
            // Der erste nicht-leere Bestandteil aus Daten (CDATA), HTML oder Text wird verwendet.
            firstNotBlank(element.data(), element.html(), element.text())
        }.orEmpty()

    /**
     * Media RSS elements and image enclosures win. Otherwise the HTML content is entity-unescaped,
     * since feeds often carry escaped markup, and its first img src is resolved against baseUrl.
     * postOrNull filters the result by scheme.
     */
    private fun Element.feedImageUrl(content: String, baseUrl: String): String? {
        val mediaUrl = firstNotBlank(
            getElementsByTag("media:content").firstOrNull()?.attr("url"),
            getElementsByTag("media:thumbnail").firstOrNull()?.attr("url"),
            select("enclosure[url]").firstOrNull { it.attr("type").startsWith("image/", ignoreCase = true) }?.attr("url")
        )
        if (mediaUrl.isNotBlank()) return mediaUrl.resolveWebUrl(baseUrl)
        return Jsoup.parseBodyFragment(Parser.unescapeEntities(content, false), baseUrl)
            .selectFirst("img[src]")
            ?.attr("abs:src")
            ?.takeIf(String::isNotBlank)
    }

    /**
     * Entities are unescaped, tags are stripped through Jsoup's text, and whitespace is collapsed.
     * Longer text is cut at 400 characters and then back to the last space. For example, if that
     * space is at index 395, 395 characters remain; without any space, the hard cut stays.
     */
    private fun String?.cleanExcerpt(): String {
        val value = this?.takeIf(String::isNotBlank) ?: return ""
        val text = Jsoup.parse(Parser.unescapeEntities(value, false)).text().cleanText()
        if (text.length <= MAX_EXCERPT_LENGTH) return text
        return text.take(MAX_EXCERPT_LENGTH).substringBeforeLast(' ', text.take(MAX_EXCERPT_LENGTH)).trimEnd()
    }

    /**
     * Duplicates are compared by normalized URL, and the first occurrence is kept. With fewer than
     * two dated posts, the source order is returned unchanged. Otherwise the list is sorted by
     * date, newest first; nullable values compare as smallest, so undated posts go last. The index
     * keeps the original order among equal dates.
     */
    private fun newestDistinctPosts(posts: List<FoodblogPost>): List<FoodblogPost> {
        val seen = HashSet<String>()
        val distinct = posts.filter { seen.add(it.url.normalizedComparisonUrl()) }.take(MAX_POSTS_TO_PARSE)
        if (distinct.count { it.publishedAt != null } < 2) return distinct
        return distinct
            .withIndex()
            .sortedWith(compareByDescending<IndexedValue<FoodblogPost>> { it.value.publishedAt }.thenBy { it.index })
            .map { it.value }
    }

    /**
     * The parsers run in order and the first that succeeds wins; if all throw, the result is null.
     * A plain date such as "2024-05-01" becomes midnight UTC.
     */
    private fun parseDate(value: String?): Instant? {
        val text = value.orEmpty().trim()
        if (text.isBlank()) return null
        return listOf<() -> Instant>(
            { Instant.parse(text) },
            { OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant() },
            { ZonedDateTime.parse(text, DateTimeFormatter.ISO_ZONED_DATE_TIME).toInstant() },
            { ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() },
            { ZonedDateTime.parse(text, DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)).toInstant() },
            { LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay(UTC).toInstant() }
        ).firstNotNullOfOrNull { parser -> runCatching { parser() }.getOrNull() }
    }

    /**
     * Jsoup throws HttpStatusException for error statuses, which loadFeedPage relies on for
     * 404/410. The returned url is the address after redirects.
     */
    internal fun fetch(url: String): FetchedResponse {
        val response = Jsoup
            .connect(url)
            .userAgent(USER_AGENT)
            .timeout(TIMEOUT_MS)
            .maxBodySize(MAX_BODY_BYTES)
            .followRedirects(true)
            // Feeds liefern unterschiedliche Content-Types; der Body wird unabhängig davon ausgewertet.
            .ignoreContentType(true)
            .execute()
        return FetchedResponse(url = response.url().toString(), body = response.body())
    }

    private fun String.resolveWebUrl(baseUrl: String): String? =
        runCatching {
            val reference = trim()
            if (reference.isBlank()) return@runCatching null
            val resolved = URI(baseUrl).resolve(reference).toASCIIString()
            resolved.takeIf { it.isWebUrl() }
        }.getOrNull()

    private fun String.isWebUrl(): Boolean =
        runCatching {
            val uri = URI(this)
            uri.scheme?.lowercase(Locale.ROOT) in WEB_SCHEMES && !uri.host.isNullOrBlank()
        }.getOrDefault(false)

    private fun String.normalizedComparisonUrl(): String =
        runCatching {
            URI(this).let { uri ->
                URI(
                    uri.scheme?.lowercase(Locale.ROOT),
                    uri.userInfo,
                    uri.host?.lowercase(Locale.ROOT),
                    uri.port,
                    uri.path?.trimEnd('/'),
                    uri.query,
                    null
                )
            }.toASCIIString()
        }.getOrDefault(this)

    /**
     * Runs of any whitespace, newlines included, collapse to a single space.
     */
    private fun String.cleanText(): String =
        replace(Regex("\\s+"), " ").trim()

    /**
     * The function never returns null, so callers can chain resolveWebUrl or cleanText directly;
     * an all-blank input gives "".
     */
    private fun firstNotBlank(vararg values: String?): String =
        values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()

    /**
     * url holds the post-redirect address and serves as the base for resolving links in body.
     */
    internal data class FetchedResponse(val url: String, val body: String)

    private const val USER_AGENT = "Suma Buddy/1.0 (Foodblog-Beitragsuebersicht)"
    private const val TIMEOUT_MS = 8_000
    private const val MAX_BODY_BYTES = 2_000_000
    /**
     * This limit applies only to the homepage fallback in load.
     */
    private const val FALLBACK_POST_LIMIT = 10
    // Höchstzahl der Beiträge, die nach dem Entfernen von Dubletten sortiert werden.
    private const val MAX_POSTS_TO_PARSE = 40
    /**
     * The limit is counted in characters after tag stripping, before the cut back to a word
     * boundary.
     */
    private const val MAX_EXCERPT_LENGTH = 400
    private val UTC = ZoneOffset.UTC
    private val WEB_SCHEMES = setOf("http", "https")
    private val ARTICLE_TYPES = setOf("article", "blogposting", "newsarticle", "recipe")
}
