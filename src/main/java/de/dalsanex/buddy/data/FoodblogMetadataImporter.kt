/*
 * Fetches a blog homepage, takes a name, a description and up to four image addresses from its
 * meta and link tags, downloads each image into local storage and returns them with the page
 * address. load drives this path from start to end. FoodblogRecipeImporter also calls
 * fetchDocument and saveImage, so both share the same page fetch and image storage. The private
 * helpers read meta content, resolve relative addresses against the page and pick the first
 * non-blank value.
 */
package de.dalsanex.buddy.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.net.URI
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Reads a blog's name, description and candidate images from the metadata of its homepage. The
 * images are saved into the app's photo folder, so the user can pick one for the blog.
 */
internal object FoodblogMetadataImporter {
    fun load(context: Context, url: String): FoodblogWebsiteData {
        val document = fetchDocument(normalizeFoodblogUrl(url))
        // The address the fetch result reports is normalized again and becomes the base for
        // relative image links.
        val pageUrl = normalizeFoodblogUrl(document.location())
        // Falls back from og:site_name to application-name to the title cut at its first
        // separator, e.g. "Kuchenblog - Rezepte | Start" becomes "Kuchenblog - Rezepte", then
        // "Kuchenblog".
        val name = firstNotBlank(
            document.meta("og:site_name"),
            document.meta("application-name"),
            document.title().substringBefore(" | ").substringBefore(" – ").substringBefore(" - ")
        )
        val beschreibung = firstNotBlank(document.meta("description"), document.meta("og:description"))
        // List order sets priority. distinctBy keeps the first label for an address that occurs
        // twice. Addresses that are blank, fail to resolve or are not http(s) are dropped. ^icon$
        // only matches a rel of exactly "icon", ignoring case.
        val bildquellen = listOf(
            "Vorschaubild" to document.meta("og:image"),
            "Vorschaubild" to document.meta("twitter:image"),
            "Logo" to document.selectFirst("link[rel~=(?i)apple-touch-icon][href]")?.absUrl("href").orEmpty(),
            "Symbol" to document.selectFirst("link[rel~=(?i)^icon$][href]")?.absUrl("href").orEmpty()
        ).map { (label, bildUrl) -> label to bildUrl.resolveAgainst(pageUrl) }
            .filter { (_, bildUrl) -> bildUrl.isNotBlank() }
            .distinctBy { (_, bildUrl) -> bildUrl }
        // Downloads run one after another. A failed image is left out silently, so bilder can be
        // shorter than bildquellen.
        val bilder = bildquellen.mapNotNull { (label, bildUrl) ->
            saveImage(context, bildUrl, "foodblog_image_")?.let { FoodblogImageCandidate(it, bildUrl, label) }
        }
        if (name.isBlank() && beschreibung.isBlank() && bilder.isEmpty()) {
            throw IllegalArgumentException("Die Website enthält keine verwertbaren Angaben.")
        }
        return FoodblogWebsiteData(
            name = name.ifBlank { URI(pageUrl).host.removePrefix("www.") },
            url = pageUrl,
            beschreibung = beschreibung,
            bilder = bilder
        )
    }

    /** Loads a page; an unreachable page or an error status gives a message for the user. */
    fun fetchDocument(url: String): Document =
        try {
            // Only IOException becomes the user message; other exceptions pass through unchanged.
            FoodblogLatestPostsLoader.fetch(url).let { Jsoup.parse(it.body, it.url) }
        } catch (_: IOException) {
            throw IllegalStateException("Die Website ist momentan nicht erreichbar.")
        }

    /**
     * Downloads an image and stores it as JPEG in the photo folder; null when it cannot be loaded
     * or is no image.
     */
    fun saveImage(context: Context, imageUrl: String, prefix: String): String? = runCatching {
        // ignoreContentType lets jsoup accept image types, and maxBodySize stops reading after 8
        // MB. A cut-off image then fails to decode.
        val bytes = Jsoup.connect(imageUrl).userAgent(USER_AGENT).timeout(TIMEOUT_MS)
            .ignoreContentType(true).maxBodySize(MAX_IMAGE_BYTES).method(Connection.Method.GET)
            .execute().bodyAsBytes()
        // This return leaves saveImage itself with null. Any exception in the block also ends as
        // null through getOrNull.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val directory = File(context.filesDir, "product_photos").apply { mkdirs() }
        // createTempFile gives each download a unique name under the prefix, so repeated imports
        // never overwrite earlier files.
        val file = File.createTempFile(prefix, ".jpg", directory)
        val written = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // When compressing fails, the empty file is removed and null is returned.
        if (!written) file.delete()
        file.absolutePath.takeIf { written }
    }.getOrNull()

    /**
     * Accepts either a property= or a name= attribute, but only with a content attribute. Without
     * a match it returns "".
     */
    private fun Document.meta(name: String): String =
        selectFirst("meta[property=$name][content], meta[name=$name][content]")?.attr("content")?.trim().orEmpty()

    private fun String.resolveAgainst(baseUrl: String): String =
        runCatching { URI(baseUrl).resolve(trim()).toASCIIString() }.getOrDefault("")
            .takeIf { it.startsWith("http://") || it.startsWith("https://") }.orEmpty()

    private fun firstNotBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }?.trim().orEmpty()

    private const val USER_AGENT = "Suma Buddy/1.0 (Foodblog-Import)"
    private const val TIMEOUT_MS = 8_000
    private const val MAX_IMAGE_BYTES = 8_000_000
}
