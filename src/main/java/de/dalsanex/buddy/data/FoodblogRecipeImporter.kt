package de.dalsanex.buddy.data

import android.content.Context
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.jsoup.Jsoup

/**
 * Reads a recipe from a blog post through the schema.org Recipe data (JSON-LD) that the page
 * carries: name, yield, ingredients and image.
 */
internal object FoodblogRecipeImporter {
    fun load(context: Context, url: String): ImportedFoodblogRecipe {
        val document = FoodblogMetadataImporter.fetchDocument(normalizeFoodblogUrl(url))
        val pageUrl = normalizeFoodblogUrl(document.location())
        val recipe = document.select("script[type=application/ld+json]")
            .mapNotNull { script -> runCatching { JSONTokener(script.data()).nextValue() }.getOrNull() }
            .firstNotNullOfOrNull(::findRecipe)
            ?: throw IllegalArgumentException("Auf dieser Seite wurde kein Rezept gefunden.")
        val name = recipe.optString("name").cleanText()
        val zutaten = recipe.optJSONArray("recipeIngredient")
            ?.let { array -> List(array.length()) { array.optString(it).cleanText() } }
            .orEmpty()
            .filter(String::isNotBlank)
        if (name.isBlank() || zutaten.isEmpty()) {
            throw IllegalArgumentException("Das Rezept auf dieser Seite ist unvollständig.")
        }
        val mengeText = firstText(recipe.opt("recipeYield"))
        val menge = Regex("""^(\d+)\s*(.*)$""").matchEntire(mengeText)
        val bildUrl = FoodblogLatestPostsLoader.jsonImageUrl(recipe.opt("image")).trim()
            .let { runCatching { URI(pageUrl).resolve(it).toASCIIString() }.getOrDefault("") }
        val bildPfad = bildUrl.takeIf { it.startsWith("http") }
            ?.let { FoodblogMetadataImporter.saveImage(context, it, "recipe_import_") }
            .orEmpty()
        val seite = URI(pageUrl)
        return ImportedFoodblogRecipe(
            name = name,
            originalUrl = pageUrl,
            foodblogUrl = normalizeFoodblogUrl("${seite.scheme}://${seite.rawAuthority}/"),
            mengeText = mengeText,
            mengeWert = menge?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it > 0 },
            mengeEinheit = menge?.groupValues?.get(2)?.trim().orEmpty(),
            zutaten = zutaten,
            bildPfad = bildPfad
        )
    }

    /** The first object typed Recipe, searched through arrays, @graph and nested objects. */
    private fun findRecipe(value: Any?): JSONObject? = when (value) {
        is JSONObject -> if ("recipe" in FoodblogLatestPostsLoader.jsonTypes(value.opt("@type"))) {
            value
        } else {
            value.keys().asSequence().firstNotNullOfOrNull { findRecipe(value.opt(it)) }
        }
        is JSONArray -> (0 until value.length()).firstNotNullOfOrNull { findRecipe(value.opt(it)) }
        else -> null
    }

    /** recipeYield may be a text, a number or a list of both; the first non-blank one counts. */
    private fun firstText(value: Any?): String = when (value) {
        is JSONArray -> (0 until value.length()).map { firstText(value.opt(it)) }.firstOrNull(String::isNotBlank).orEmpty()
        null, JSONObject.NULL -> ""
        else -> value.toString().cleanText()
    }

    /** Entities decoded, tags removed and white space folded, as the page shows the text. */
    private fun String.cleanText(): String = Jsoup.parse(this).text().replace(Regex("\\s+"), " ").trim()
}
