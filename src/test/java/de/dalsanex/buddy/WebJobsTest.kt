/*
 * View-model tests against local servers. A separate OpenFactsStub process answers barcode
 * lookups, and an in-process HttpServer serves blog pages from a mutable map. The AppHarness rule
 * is given a block that points the suma.openfacts.url property at the stub. Each test fills pages,
 * calls a view-model loader and waits for its callback or for the foodblogPosts state, and stop()
 * shuts both servers after every test.
 */
package de.dalsanex.buddy

import android.graphics.Bitmap
import com.sun.net.httpserver.HttpServer
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FoodblogLatestPostsLoader
import de.dalsanex.buddy.data.FoodblogWebsiteData
import de.dalsanex.buddy.data.ImportedFoodblogRecipe
import de.dalsanex.buddy.data.Mengeneinheit
import de.dalsanex.buddy.data.OpenFactsProduct
import de.dalsanex.buddy.data.Urteil
import de.dalsanex.buddy.ui.BarcodeLookupResult
import de.dalsanex.buddy.ui.FoodblogPostsUiState
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebJobsTest {
    /**
     * JUnit creates one instance per test, so this process starts once for each test, before the
     * rule runs.
     */
    private val openFacts = StubProcess("OpenFactsStub.java")

    @get:Rule
    val app = AppHarness { System.setProperty("suma.openfacts.url", "${openFacts.url}/api/v3/product") }

    /** Pages a small food blog serves; the tests change them between loads. */
    private val pages = mutableMapOf<String, String>()
    /**
     * The server is bound to loopback on a free port, and blogUrl is built from the port it got.
     */
    private val blog = server(pages)
    private val blogUrl = "http://127.0.0.1:${blog.address.port}/"

    private fun server(content: Map<String, String>): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // The whole request URI, query included, is the key, so "/feed/?paged=2" is its own
            // page. "/bild.png" always returns a freshly drawn PNG, and any other key missing from
            // the map returns 404.
            createContext("/") { exchange ->
                val key = exchange.requestURI.toString()
                val body = if (key == "/bild.png") png() else content[key]?.toByteArray()
                exchange.responseHeaders.set("Content-Type", if (key == "/bild.png") "image/png" else "text/html; charset=utf-8")
                // A length of -1 tells HttpServer that no body follows, which is what the 404 case
                // needs.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * An RSS item with an absolute link on the blog and escaped HTML in its description. The
     * loader turns that description into the excerpt "Lecker".
     */
    private fun item(title: String, path: String, date: String) =
        "<item><title>$title</title><link>$blogUrl$path</link><pubDate>$date</pubDate><description>&lt;p&gt;Lecker&lt;/p&gt;</description></item>"

    private fun feed(vararg items: String) = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>${items.joinToString("")}</channel></rss>"

    @After
    fun stop() {
        blog.stop(0)
        openFacts.close()
    }

    /** A stored product, a product Open Facts knows, an unknown code, and no connection. */
    @Test
    fun barcodeLookup() {
        val saved = AppHarness.Result<Long>()
        // A stored product whose barcode the Open Facts stub also knows.
        app.vm.neuesProdukt("Hafer", "", null, "4001234567890", "", Urteil.GUT, "", "", "", "", { saved.set(it) }, { error(it) })
        val id = saved.await(app)
        fun lookup(code: String, current: Long? = null): BarcodeLookupResult {
            val result = AppHarness.Result<BarcodeLookupResult>()
            app.vm.produktdatenSuchen(code, current) { result.set(it) }
            return result.await(app)
        }
        // Without a current product, a stored barcode takes precedence and names the existing
        // product.
        assertEquals(BarcodeLookupResult.ExistingProduct(id, "Hafer"), lookup("4001234567890"))
        // With current set to that product's id, the stored match is passed over and the Open
        // Facts data is returned.
        assertEquals(BarcodeLookupResult.ProductData(OpenFactsProduct("4001234567890", "Zarte Haferflocken", "500", Mengeneinheit.G)),
            lookup("4001234567890", current = id))
        // The spaces around the code are trimmed, as the returned code shows.
        assertEquals(BarcodeLookupResult.ProductData(OpenFactsProduct("4009876543210", "Orangensaft", "1", Mengeneinheit.L)), lookup(" 4009876543210 "))
        assertEquals(BarcodeLookupResult.NotFound("4000000000024"), lookup("4000000000024"))
        // A code that is not a barcode fails with an empty code and its message.
        assertEquals(BarcodeLookupResult.Failed("", "Der gescannte Barcode ist ungültig."), lookup("abc"))
        // Once the stub is closed, nothing listens on its port, which leads to the no-connection
        // failure.
        openFacts.close()
        assertEquals(BarcodeLookupResult.Failed("4009876543210", "Keine Verbindung zu Open Facts. Du kannst die Angaben manuell eintragen."),
            lookup("4009876543210"))
    }

    /** A blog's name, description and image; a recipe from a post; a page without recipe. */
    @Test
    fun foodblogWebsiteDataAndRecipe() {
        // The part of the title before the dash becomes the name. The relative og:image is
        // resolved against the blog address and downloaded.
        pages["/"] = """<html><head><title>Suppenblog – Suppen für jeden Tag</title>
            <meta name="description" content="Jeden Tag eine Suppe."><meta property="og:image" content="/bild.png"></head><body></body></html>"""
        // JSON-LD with a @graph and @type as an array. The expected result shows the soft hyphen
        // removed from the name, a yield of "4" and 4 from the first recipeYield entry, the double
        // space collapsed and the empty ingredient dropped.
        pages["/linsensuppe/"] = """<html><head><script type="application/ld+json">{"@context":"https://schema.org","@graph":[
            {"@type":"WebPage","name":"Seite"},{"@type":["Recipe"],"name":"Linsen&shy;suppe","recipeYield":["4","4 Portionen"],
            "recipeIngredient":["200 g Linsen","1  Zwiebel",""],"image":{"@type":"ImageObject","url":"/bild.png"}}]}</script></head></html>"""
        pages["/ohne-rezept/"] = "<html><body><p>Nur Text</p></body></html>"

        val daten = AppHarness.Result<Pair<FoodblogWebsiteData?, String?>>()
        app.vm.foodblogDatenLaden(blogUrl) { data, error -> daten.set(data to error) }
        val website = daten.await(app).first!!
        assertEquals(listOf("Suppenblog", blogUrl, "Jeden Tag eine Suppe."), listOf(website.name, website.url, website.beschreibung))
        val bild = website.bilder.single()
        assertEquals("${blogUrl}bild.png" to "Vorschaubild", bild.sourceUrl to bild.label)
        assertTrue(File(bild.localPath).length() > 0)

        val rezept = AppHarness.Result<Pair<ImportedFoodblogRecipe?, String?>>()
        app.vm.foodblogRezeptLaden("${blogUrl}linsensuppe/") { data, error -> rezept.set(data to error) }
        val importiert = rezept.await(app).first!!
        // The expected value reuses the result's own image path, so that path is checked only
        // through the file's existence.
        assertEquals(ImportedFoodblogRecipe("Linsensuppe", "${blogUrl}linsensuppe/", blogUrl, "4", 4, "", listOf("200 g Linsen", "1 Zwiebel"),
            importiert.bildPfad), importiert)
        assertTrue(File(importiert.bildPfad).exists())

        val ohne = AppHarness.Result<Pair<ImportedFoodblogRecipe?, String?>>()
        app.vm.foodblogRezeptLaden("${blogUrl}ohne-rezept/") { data, error -> ohne.set(data to error) }
        assertEquals(null to "Auf dieser Seite wurde kein Rezept gefunden.", ohne.await(app))
        val weg = AppHarness.Result<Pair<FoodblogWebsiteData?, String?>>()
        // Nothing listens on port 1 of loopback, which gives the unreachable message.
        app.vm.foodblogDatenLaden("http://127.0.0.1:1/") { data, error -> weg.set(data to error) }
        assertEquals(null to "Die Website ist momentan nicht erreichbar.", weg.await(app))
    }

    /**
     * Waits until blog id's state has finished both its first load and any further load and also
     * passes check.
     */
    private fun posts(id: Long, check: (FoodblogPostsUiState) -> Boolean): FoodblogPostsUiState =
        app.until { app.vm.foodblogPosts.value[id]?.takeIf { !it.isLoading && !it.isLoadingMore && check(it) } }

    /** The first page from the blog's feed, more pages, a reload, and a blog without feed. */
    @Test
    fun latestFoodblogPosts() {
        // Two RSS links, with the comments feed listed first. The expected feedUrl shows that the
        // blog's own feed is the one chosen.
        pages["/"] = """<html><head><link rel="alternate" type="application/rss+xml" title="Kommentare" href="/comments/feed/">
            <link rel="alternate" type="application/rss+xml" title="Suppenblog" href="/feed/"></head><body></body></html>"""
        pages["/comments/feed/"] = feed(item("Ein Kommentar", "k/", "Fri, 02 Jan 2026 10:00:00 +0000"))
        // Posts come out newest first by pubDate, and the title's line break and runs of spaces
        // collapse to single spaces.
        pages["/feed/"] = feed(
            item("Linsensuppe", "linsensuppe/", "Thu, 01 Jan 2026 10:00:00 +0000"),
            item("  Tomatensuppe\n   mit  Basilikum ", "tomatensuppe/", "Sat, 03 Jan 2026 10:00:00 +0000"),
        )
        // Page 2 repeats Linsensuppe with a link that lacks the trailing slash. The merged list
        // still holds that post only once.
        pages["/feed/?paged=2"] = feed(
            item("Linsensuppe", "linsensuppe", "Thu, 01 Jan 2026 10:00:00 +0000"),
            item("Erbsensuppe", "erbsensuppe/", "Wed, 31 Dec 2025 10:00:00 +0000"),
        )
        val suppenblog = Foodblog(1, "Suppenblog", blogUrl)
        app.observe(app.vm.foodblogPosts)
        app.vm.foodblogBeitraegeLadenWennNoetig(listOf(suppenblog))
        val erste = posts(1) { it.posts.isNotEmpty() }
        assertEquals(listOf("Tomatensuppe mit Basilikum", "Linsensuppe"), erste.posts.map { it.title })
        assertEquals("${blogUrl}feed/" to true, erste.feedUrl to erste.hasMore)
        assertEquals("Lecker", erste.posts[0].excerpt)

        // Loading more fetches page 2 and moves nextPage to 3. The next call finds no page 3 in
        // the map, so hasMore ends with three posts.
        app.vm.weitereFoodblogBeitraegeLaden(1)
        val zweite = posts(1) { it.nextPage == 3 }
        assertEquals(listOf("Tomatensuppe mit Basilikum", "Linsensuppe", "Erbsensuppe"), zweite.posts.map { it.title })
        app.vm.weitereFoodblogBeitraegeLaden(1)
        assertEquals(3, posts(1) { !it.hasMore }.posts.size)

        // After the refresh the list holds only the new post, so a refresh replaces the earlier
        // posts instead of adding to them.
        pages["/feed/"] = feed(item("Kürbissuppe", "kuerbissuppe/", "Sun, 04 Jan 2026 10:00:00 +0000"))
        app.vm.foodblogBeitraegeLadenWennNoetig(listOf(suppenblog))
        app.vm.foodblogBeitraegeAktualisieren(listOf(suppenblog))
        assertEquals(listOf("Kürbissuppe"), posts(1) { it.posts.size == 1 }.posts.map { it.title })

        // A blog without any feed shows the posts of its homepage, with nothing more to load.
        val ohneFeed = server(mapOf("/" to """<html><body><main><article><h2><a href="/a/">Brot backen</a></h2>
            <time datetime="2026-01-05">5. Januar</time><p>Ganz einfach</p></article></main></body></html>"""))
        try {
            // Blog 2 gets its own entry in foodblogPosts next to blog 1.
            app.vm.foodblogBeitraegeLadenWennNoetig(listOf(Foodblog(2, "Brotblog", "http://127.0.0.1:${ohneFeed.address.port}/")))
            val start = posts(2) { it.posts.isNotEmpty() }
            assertEquals(listOf("Brot backen" to "Ganz einfach"), start.posts.map { it.title to it.excerpt })
            assertNull(start.feedUrl)
            assertEquals(false, start.hasMore)
        } finally {
            ohneFeed.stop(0)
        }
    }

    /** Later pages keep the feed's address as it is, escapes included, and replace only its page. */
    @Test
    fun feedPageUrlReplacesOnlyThePage() {
        // Only the paged value changes, and the lang parameter stays. If there is no paged
        // parameter, one is appended with "&", and the percent escapes are kept as they are.
        assertEquals("https://blog.example/feed/?lang=de&paged=3", FoodblogLatestPostsLoader.feedPageUrl("https://blog.example/feed/?lang=de&paged=2", 3))
        assertEquals("https://blog.example/kategorie/s%C3%BC%C3%9Fes/feed/?tag=s%C3%BC%C3%9F&paged=2",
            FoodblogLatestPostsLoader.feedPageUrl("https://blog.example/kategorie/s%C3%BC%C3%9Fes/feed/?tag=s%C3%BC%C3%9F", 2))
    }
}
