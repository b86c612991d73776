package de.dalsanex.buddy.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FreierKalendereintrag
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.Rezeptplanung
import de.dalsanex.buddy.data.Rezeptzutat
import de.dalsanex.buddy.data.Vormerkung
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BackupTransfer {

    private fun reservationsCsv(vormerkungen: List<Vormerkung>): String = buildString {
        appendLine("Vormerkungs-ID;Menge;Bezeichnung;Erstellt am;Produkt-ID;Herkunft;Herkunfts-ID;Herkunftsname;Herkunftsposition-ID")
        // Sorting ignores case, and the id breaks ties so the order is deterministic.
        vormerkungen.sortedWith(compareBy<Vormerkung> { it.bezeichnung.lowercase() }.thenBy { it.id })
            .forEach { vormerkung ->
                appendLine(
                    listOf(
                        vormerkung.id,
                        vormerkung.menge,
                        vormerkung.bezeichnung,
                        vormerkung.erstelltAm,
                        vormerkung.produktId?.toString().orEmpty(),
                        vormerkung.herkunft.name,
                        vormerkung.herkunftId?.toString().orEmpty(),
                        vormerkung.herkunftName.orEmpty(),
                        vormerkung.herkunftEintragId?.toString().orEmpty(),
                    ).joinToString(";") { cell -> cell.toString().csvCell() },
                )
            }
    }

    private fun recipesCsv(
        rezepte: List<Rezept>,
        photos: Map<Long, PhotoExport>,
    ): String = buildString {
        appendLine(
            "Rezept-ID;Name;Personen;Bewertung;Zubereitung;Quellenart;Kochbuch-ID;Seite;Foodblog-ID;" +
                "Original-URL;Rezeptmenge;Rezeptmengenwert;Rezeptmengeneinheit;Notiz;Erstellt am;Foto",
        )
        rezepte.sortedBy { it.name.lowercase() }.forEach { rezept ->
            val photo = photos.getValue(rezept.id)
            appendLine(
                listOf(
                    rezept.id,
                    rezept.name,
                    rezept.personen,
                    rezept.urteil?.name.orEmpty(),
                    rezept.zubereitung,
                    rezept.quelle.name,
                    rezept.kochbuchId?.toString().orEmpty(),
                    rezept.buchSeite,
                    rezept.foodblogId?.toString().orEmpty(),
                    rezept.originalUrl,
                    rezept.rezeptMengeText,
                    rezept.rezeptMengeWert?.toString().orEmpty(),
                    rezept.rezeptMengeEinheit,
                    rezept.notiz,
                    rezept.erstelltAm,
                    photo.displayEntry.orEmpty(),
                ).joinToString(";") { cell -> cell.toString().csvCell() },
            )
        }
    }

    private fun cookbooksCsv(
        kochbuecher: List<Kochbuch>,
        coverPhotos: Map<Long, PhotoExport>,
    ): String = buildString {
        appendLine("Kochbuch-ID;Titel;Autor;Erstellt am;Cover")
        kochbuecher.sortedBy { it.titel.lowercase() }.forEach { kochbuch ->
            val cover = coverPhotos.getValue(kochbuch.id)
            appendLine(
                listOf(
                    kochbuch.id,
                    kochbuch.titel,
                    kochbuch.autor,
                    kochbuch.erstelltAm,
                    cover.displayEntry.orEmpty(),
                ).joinToString(";") { cell -> cell.toString().csvCell() },
            )
        }
    }

    private fun foodblogsCsv(
        foodblogs: List<Foodblog>,
        images: Map<Long, PhotoExport>,
    ): String = buildString {
        appendLine("Foodblog-ID;Name;URL;Beschreibung;Erstellt am;Bild")
        foodblogs.sortedBy { it.name.lowercase() }.forEach { foodblog ->
            val image = images.getValue(foodblog.id)
            appendLine(
                listOf(
                    foodblog.id,
                    foodblog.name,
                    foodblog.url,
                    foodblog.beschreibung,
                    foodblog.erstelltAm,
                    image.displayEntry.orEmpty(),
                ).joinToString(";") { cell -> cell.toString().csvCell() },
            )
        }
    }

    private fun recipeIngredientsCsv(
        zutaten: List<Rezeptzutat>,
    ): String = buildString {
        appendLine("Zutaten-ID;Rezept-ID;Position;Menge;Bezeichnung")
        zutaten.sortedWith(
            compareBy<Rezeptzutat> { it.rezeptId }
                .thenBy { it.reihenfolge },
        ).forEach { zutat ->
            appendLine(
                listOf(
                    zutat.id,
                    zutat.rezeptId,
                    zutat.reihenfolge,
                    zutat.menge,
                    zutat.bezeichnung,
                ).joinToString(";") { cell -> cell.toString().csvCell() },
            )
        }
    }

    private fun recipePlanningCsv(
        rezeptplanungen: List<Rezeptplanung>,
    ): String = buildString {
        appendLine("Planungs-ID;Rezept-ID;Personen;Tage;Geplanter Tag;Erstellt am")
        rezeptplanungen.sortedWith(
            compareBy<Rezeptplanung> { it.geplanterTag ?: Long.MAX_VALUE }
                .thenBy { it.rezeptId }
                .thenBy { it.id },
        ).forEach { planung ->
            appendLine(
                listOf(
                    planung.id,
                    planung.rezeptId,
                    planung.personen,
                    planung.tage,
                    planung.geplanterTag?.let(LocalDate::ofEpochDay)?.toString().orEmpty(),
                    planung.erstelltAm,
                ).joinToString(";") { cell -> cell.toString().csvCell() },
            )
        }
    }

    private fun freeCalendarEntriesCsv(
        eintraege: List<FreierKalendereintrag>,
    ): String = buildString {
        appendLine("Eintrags-ID;Titel;Geplanter Tag;Erstellt am")
        eintraege.sortedWith(
            compareBy<FreierKalendereintrag> { it.geplanterTag }
                .thenBy { it.titel.lowercase() }
                .thenBy { it.id },
        ).forEach { eintrag ->
            appendLine(
                listOf(
                    eintrag.id,
                    eintrag.titel,
                    LocalDate.ofEpochDay(eintrag.geplanterTag),
                    eintrag.erstelltAm,
                ).joinToString(";") { cell -> cell.toString().csvCell() },
            )
        }
    }

    /**
     * Every cell is quoted and inner quotes are doubled, so semicolons and line breaks survive.
     * Ab"c becomes "Ab""c".
     */
    private fun String.csvCell(): String = "\"${replace("\"", "\"\"")}\""

    /**
     * org.json's isNull is also true for a missing key, so absent and JSON null both give null.
     */
    private fun JSONObject.optionalString(name: String): String? = if (isNull(name)) {
        null
    } else {
        getString(name)
    }

    /**
     * Absent or JSON-null values give null, while a non-numeric value makes getLong throw.
     */
    private fun JSONObject.optionalLong(name: String): Long? = if (has(name) && !isNull(name)) {
        getLong(name)
    } else {
        null
    }

    private fun ZipOutputStream.writeTextEntry(name: String, value: String) {
        putNextEntry(ZipEntry(name))
        // Text entries are written as UTF-8 without a byte order mark.
        write(value.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    private fun ZipOutputStream.writeFileEntry(name: String, file: File) {
        putNextEntry(ZipEntry(name))
        // use closes only the file stream; the zip stream stays open for further entries.
        FileInputStream(file).use { input -> input.copyTo(this) }
        closeEntry()
    }

    // Writes the image as JPEG, downscaled to at most 1280 px wide.
    private fun ZipOutputStream.writeSharedPhotoEntry(name: String, file: File) {
        // A bounds-only decode reads the dimensions without allocating pixels.
        val info = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, info)
        // A file that cannot be decoded reports zero or negative bounds and fails here with
        // IllegalArgumentException.
        require(info.outWidth > 0 && info.outHeight > 0) {
            "Ein Bild für den Export konnte nicht gelesen werden."
        }

        var sampleSize = 1
        // Doubles the power-of-two sample size only while the decoded width would stay at or above
        // 1280 px. A 5000 px image gets sample size 2 (decoded about 2500 px), because 5000 / 4 =
        // 1250 would fall below the target.
        while (info.outWidth / (sampleSize * 2) >= 1_280) sampleSize *= 2
        val sampled = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        ) ?: throw IllegalArgumentException("Ein Bild für den Export konnte nicht gelesen werden.")
        val scaled = if (sampled.width > 1_280) {
            // Multiplies in Long so large dimensions cannot overflow Int. 2500×1875 becomes
            // 1280×960, and the result is kept at least 1 px for very wide images.
            val scaledHeight = (sampled.height.toLong() * 1_280 / sampled.width)
                .toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(sampled, 1_280, scaledHeight, true)
        } else {
            sampled
        }
        try {
            putNextEntry(ZipEntry(name))
            // The JPEG bytes go straight into the open entry. The entry is closed only after a
            // successful compress, and a failure propagates without closing it.
            check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, this)) {
                "Ein Bild konnte nicht für den Export gespeichert werden."
            }
            closeEntry()
        } finally {
            // scaled may be the very same Bitmap as sampled, so it is recycled only when it is a
            // separate object.
            if (scaled !== sampled) scaled.recycle()
            sampled.recycle()
        }
    }
}
