package de.dalsanex.buddy.ui

import android.content.Context
import android.net.Uri
import de.dalsanex.buddy.data.Einkaufsliste
import de.dalsanex.buddy.data.Einkaufsposition
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Ladenpreis
import de.dalsanex.buddy.data.Mengeneinheit
import de.dalsanex.buddy.data.Preiseintrag
import de.dalsanex.buddy.data.ProduktMitPreisen
import de.dalsanex.buddy.data.normalizeKategorieName
import de.dalsanex.buddy.data.normalizeQuantityValue
import java.io.BufferedInputStream
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import java.util.zip.ZipInputStream
import org.json.JSONArray

object BackupTransfer {
    private const val dataEntry = "data.json"
    private const val photoDirectory = "photos/"
    private const val uncompressedBackupLimit = 1_000_000_000L
    private const val maximumBackupEntryCount = 10_000

    /**
     * Names are checked after normalization, so any name that normalizes to blank aborts the
     * import.
     */
    private fun parseCategories(array: JSONArray): List<Kategorie> {
        return buildList {
            repeat(array.length()) { index ->
                add(array.getJSONObject(index).getString("name")
                    .normalizeKategorieName()
                    .also { require(it.isNotBlank()) { "Das Backup enthält eine leere Kategorie." } }
                    .let(::Kategorie))
            }
        }
    }

    private fun parseStores(array: JSONArray): List<Ladenpreis> =
        buildList {
            repeat(array.length()) { index ->
                val item = array.getJSONObject(index)
                add(Ladenpreis(
                    id = item.getLong("id"),
                    produktId = item.getLong("productId"),
                    ladenName = item.getString("name")
                ))
            }
        }

    // Unknown quantity units are dropped instead of failing the import.
    private fun parsePrices(array: JSONArray): List<Preiseintrag> =
        buildList {
            repeat(array.length()) { index ->
                val item = array.getJSONObject(index)
                add(Preiseintrag(
                    id = item.getLong("id"),
                    ladenpreisId = item.getLong("storeId"),
                    betrag = BigDecimal(item.getString("amount")),
                    datum = LocalDate.parse(item.getString("date")),
                    mengeWert = item.optionalString("quantityValue")?.normalizeQuantityValue(),
                    mengeneinheit = item.optionalString("quantityUnit")?.let { name -> runCatching { Mengeneinheit.valueOf(name) }.getOrNull() },
                    erfasstAm = item.getLong("createdAt")
                ))
            }
        }

    // Entries are staged under generated file names, so archive paths never reach the file system.
    private fun extractBackup(
        context: Context,
        source: Uri,
        stageDirectory: File,
        extracted: MutableMap<String, File>
    ) {
        val input = context.contentResolver.openInputStream(source)
            ?: error("Die Backupdatei konnte nicht geöffnet werden.")
        // If a require fails, files staged so far stay in stageDirectory and in extracted.
        var entryCount = 0
        var uncompressedBytes = 0L
        ZipInputStream(BufferedInputStream(input)).use { archive ->
            while (true) {
                val entry = archive.nextEntry ?: break
                // Every entry counts toward the limit, including directories and entries that are
                // skipped below.
                entryCount++
                require(entryCount <= maximumBackupEntryCount) {
                    "Das Backup enthält zu viele Dateien."
                }
                // Backslashes are turned into forward slashes first, so entries written with
                // Windows separators still match data.json and photos/ and go through the same
                // checks.
                val name = entry.name.replace('\\', '/')
                if (!entry.isDirectory && (
                        name == dataEntry ||
                            name.startsWith(photoDirectory)
                        )
                ) {
                    // Duplicates are rejected before anything is written, so a later copy can
                    // never replace an earlier one.
                    require(name !in extracted) { "Das Backup enthält doppelte Dateinamen." }
                    if (name.startsWith(photoDirectory)) requirePhotoEntryName(name)
                    // The staging name comes from the running entry count, which is unique per
                    // entry, so two archive names can never share a staged file.
                    val target = File(stageDirectory, "entry_$entryCount")
                    target.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = archive.read(buffer)
                            if (read < 0) break
                            // Only bytes of extracted entries are counted. The total spans all
                            // entries, and the check runs before the write, so no more than
                            // uncompressedBackupLimit bytes ever reach the stage directory.
                            uncompressedBytes += read
                            require(uncompressedBytes <= uncompressedBackupLimit) {
                                "Das Backup ist zu groß."
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                    extracted[name] = target
                }
                // Skips whatever is left of an entry that was not extracted, so its bytes are
                // neither staged nor counted.
                archive.closeEntry()
            }
        }
    }

    private fun requirePhoto(extracted: Map<String, File>, entryName: String): File {
        // The name is checked before the lookup, so an invalid path from data.json is reported as
        // invalid rather than as missing.
        requirePhotoEntryName(entryName)
        return extracted[entryName]
            ?: throw IllegalArgumentException("Das Foto $entryName fehlt im Backup.")
    }

    private fun requirePhotoEntryName(entryName: String) {
        // Allows exactly one name segment directly under photos/ with a .jpg suffix. For example,
        // photos/a.jpg passes, while photos/sub/a.jpg and photos/a.png fail.
        require(Regex("photos/[A-Za-z0-9._-]+\\.jpg").matches(entryName)) { "Das Backup enthält einen ungültigen Fotopfad." }
    }

    private fun productsCsv(items: List<ProduktMitPreisen>, photos: Map<Long, PhotoExport>): String {
        val builder = StringBuilder()
        builder.appendLine(
            "Produkt-ID;Name;Mengenwert;Einheit;Menge (Alt);Barcode;Untertitel (Alt);Kategorie;Urteil;Notiz;Foto"
        )
        // Sorting by id keeps the export order stable no matter how items were loaded.
        items.sortedBy { it.produkt.id }.forEach { item ->
            val photo = photos.getValue(item.produkt.id)
            builder.appendLine(listOf(
                item.produkt.id,
                item.produkt.name,
                item.produkt.mengeWert.orEmpty(),
                item.produkt.mengeneinheit?.label.orEmpty(),
                item.produkt.menge,
                item.produkt.barcode.orEmpty(),
                item.produkt.untertitel,
                item.produkt.kategorie.orEmpty(),
                item.produkt.urteil.name,
                item.produkt.notiz,
                photo.displayEntry.orEmpty()
            ).joinToString(";") { value ->
                val text = value.toString()
                // Fields holding the separator, a quote or a line break are wrapped in quotes with
                // inner quotes doubled. For example, 1;2 becomes "1;2" and a"b becomes "a""b".
                if (text.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) {
                    "\"" + text.replace("\"", "\"\"") + "\""
                } else {
                    text
                }
            })
        }
        return builder.toString()
    }

    private fun priceHistoryCsv(items: List<ProduktMitPreisen>): String {
        val builder = StringBuilder()
        builder.appendLine(
            "Preis-ID;Produkt-ID;Produkt;Laden;Betrag;Mengenwert;Einheit;Datum;Erfasst am"
        )
        items.sortedBy { it.produkt.id }.forEach { product ->
            product.ladenpreise.sortedBy { it.ladenpreis.id }.forEach { store ->
                store.preiseintraege.sortedBy { it.id }.forEach { price ->
                    builder.appendLine(listOf(
                        price.id,
                        product.produkt.id,
                        product.produkt.name,
                        store.ladenpreis.ladenName,
                        price.betrag.toPlainString(),
                        price.mengeWert.orEmpty(),
                        price.mengeneinheit?.label.orEmpty(),
                        price.datum,
                        price.erfasstAm
                    ).joinToString(";") { value ->
                        val text = value.toString()
                        if (text.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) {
                            "\"" + text.replace("\"", "\"\"") + "\""
                        } else {
                            text
                        }
                    })
                }
            }
        }
        return builder.toString()
    }

    private fun shoppingListCsv(
        einkaufslisten: List<Einkaufsliste>,
        einkaufspositionen: List<Einkaufsposition>
    ): String {
        val builder = StringBuilder()
        builder.appendLine(
            "Listen-ID;Status;Erstellt am;Beendet am;Position;Menge;Bezeichnung;Gekauft;" +
                "Produkt-ID;Herkunft;Herkunfts-ID;Herkunftsname;Herkunftsposition-ID;" +
                "Zusammenfassungs-ID;Zusammenfassungsname;Zusammenfassungsmenge"
        )
        val lists = einkaufslisten.associateBy { it.id }
        // Rows are grouped by list id and kept in position order within each list.
        einkaufspositionen.sortedWith(
            compareBy<Einkaufsposition> { it.einkaufslisteId }.thenBy { it.reihenfolge }
        ).forEach { item ->
            // Positions whose list is not exported are skipped.
            val list = lists[item.einkaufslisteId] ?: return@forEach
            builder.appendLine(listOf(
                list.id,
                list.status.name,
                list.erstelltAm,
                list.beendetAm?.toString().orEmpty(),
                item.reihenfolge,
                item.menge,
                item.bezeichnung,
                item.gekauft,
                item.produktId?.toString().orEmpty(),
                item.herkunft.name,
                item.herkunftId?.toString().orEmpty(),
                item.herkunftName.orEmpty(),
                item.herkunftEintragId?.toString().orEmpty(),
                item.zusammenfassungId?.toString().orEmpty(),
                item.zusammenfassungName.orEmpty(),
                item.zusammenfassungMenge.orEmpty()
            ).joinToString(";") { value ->
                val text = value.toString()
                if (text.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) {
                    "\"" + text.replace("\"", "\"\"") + "\""
                } else {
                    text
                }
            })
        }
        return builder.toString()
    }
}
