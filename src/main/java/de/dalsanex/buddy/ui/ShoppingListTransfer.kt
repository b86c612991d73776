/*
 * Exports a non-empty shopping list as a gzip-compressed JSON file in the app cache and wraps it
 * in a send intent that grants read access through a FileProvider URI. It also reads such a list
 * back from a content URI, accepting gzip or plain text. On import it checks the format tag,
 * version, decompressed size, item count and each item before returning positions. createJson and
 * read use the same keys ("format", "version", "items", "quantity", "description"), so changing
 * one side means changing the other.
 */
package de.dalsanex.buddy.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import de.dalsanex.buddy.data.EinkaufslistenImportPosition
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

private const val SHOPPING_LIST_FORMAT = "suma-buddy-shopping-list"

private const val SHOPPING_LIST_VERSION = 1

private const val MAX_IMPORT_ITEMS = 500

private const val MAX_IMPORT_CHARS = 256_000

private const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=de.dalsanex.buddy"

const val SHOPPING_LIST_MIME_TYPE = "application/vnd.suma-buddy.shopping-list"

object ShoppingListTransfer {
    fun createShareIntent(context: Context, positions: List<EinkaufslistenImportPosition>): Intent {
        require(positions.isNotEmpty()) { "Die Einkaufsliste ist leer." }

        // Every file left in the export directory is deleted before writing, so only the newest
        // export remains. The result of mkdirs is ignored, so a failure shows up only when the
        // output stream opens.
        val exportDir = File(context.cacheDir, "shared_shopping_lists").apply {
            mkdirs()
            listFiles()?.forEach { file -> file.delete() }
        }
        val exportFile = File(exportDir, "Einkaufsliste.suma")
        // `use` closes the writer and with it the gzip stream, which writes the gzip trailer;
        // without closing, the file would be truncated.
        GZIPOutputStream(FileOutputStream(exportFile))
            .bufferedWriter(Charsets.UTF_8)
            .use { writer ->
                writer.write(createJson(positions))
            }

        // The authority must match a FileProvider configured to cover this cache directory,
        // otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", exportFile)
        return Intent(Intent.ACTION_SEND).apply {
            type = SHOPPING_LIST_MIME_TYPE
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(
                Intent.EXTRA_TEXT,
                "Zum Importieren tippe auf die angehängte Datei „Einkaufsliste.suma“.\n\nSuma Buddy noch nicht installiert? $PLAY_STORE_URL",
            )
            putExtra(Intent.EXTRA_TITLE, "Suma Buddy Einkaufsliste")
            // The URI is also placed in ClipData so that FLAG_GRANT_READ_URI_PERMISSION reaches
            // the receiving app together with the intent.
            clipData = ClipData.newRawUri("Suma-Buddy-Einkaufsliste", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun read(context: Context, uri: Uri): List<EinkaufslistenImportPosition> {
        val jsonText = context.contentResolver
            .openInputStream(uri)
            ?.use { inputStream ->
                val bufferedInput = inputStream.buffered()
                // mark/read/reset peeks at the first two bytes without consuming them, so plain
                // JSON is still read from its start; read returns unsigned values, so 0x8b matches
                // 139.
                bufferedInput.mark(2)
                val firstByte = bufferedInput.read()
                val secondByte = bufferedInput.read()
                bufferedInput.reset()
                val isGzip = firstByte == 0x1f && secondByte == 0x8b
                val payloadStream = if (isGzip) GZIPInputStream(bufferedInput) else bufferedInput
                payloadStream.reader(Charsets.UTF_8).use { reader ->
                    buildString {
                        val buffer = CharArray(4096)
                        while (true) {
                            val count = reader.read(buffer)
                            if (count < 0) break
                            append(buffer, 0, count)
                            // The limit counts decompressed characters after each chunk, so a
                            // small compressed file cannot expand without bound; reading stops
                            // once the text passes MAX_IMPORT_CHARS, at most one 4096-char buffer
                            // beyond it.
                            require(length <= MAX_IMPORT_CHARS) {
                                "Die geteilte Einkaufsliste ist zu groß."
                            }
                        }
                    }
                }
            }
            ?: error("Die geteilte Einkaufsliste konnte nicht geöffnet werden.")
        // Malformed text makes JSONObject throw JSONException, while a stream that cannot be
        // opened gives IllegalStateException and failed checks give IllegalArgumentException.
        val json = JSONObject(jsonText)
        require(json.optString("format") == SHOPPING_LIST_FORMAT) {
            "Die Datei ist keine Suma-Buddy-Einkaufsliste."
        }
        // optInt falls back to -1, so a file without a version is rejected.
        require(json.optInt("version", -1) == SHOPPING_LIST_VERSION) {
            "Diese Version der Einkaufsliste wird nicht unterstützt."
        }
        val items = json.optJSONArray("items") ?: error("Die geteilte Einkaufsliste enthält keine Einträge.")
        require(items.length() in 1..MAX_IMPORT_ITEMS) {
            "Die geteilte Einkaufsliste enthält zu viele oder keine Einträge."
        }
        return buildList {
            for (index in 0 until items.length()) {
                // getJSONObject throws if an entry is not an object; optString yields an empty
                // string for a missing key, so quantity may be empty but description may not.
                val item = items.getJSONObject(index)
                val menge = item.optString("quantity").trim()
                val bezeichnung = item.optString("description").trim()
                require(menge.length <= 80 && bezeichnung.isNotBlank() && bezeichnung.length <= 500) {
                    "Die geteilte Einkaufsliste enthält einen ungültigen Eintrag."
                }
                add(EinkaufslistenImportPosition(menge = menge, bezeichnung = bezeichnung))
            }
        }
    }

    /**
     * Produces the layout read expects, e.g.
     * {"format":SHOPPING_LIST_FORMAT,"version":1,"items":[{"quantity":"2","description":"Milch"}]}.
     */
    private fun createJson(positions: List<EinkaufslistenImportPosition>): String {
        val items = JSONArray()
        positions.forEach { position ->
            items.put(
                JSONObject()
                    .put("quantity", position.menge)
                    .put("description", position.bezeichnung),
            )
        }
        return JSONObject()
            .put("format", SHOPPING_LIST_FORMAT)
            .put("version", SHOPPING_LIST_VERSION)
            .put("items", items)
            .toString()
    }
}
