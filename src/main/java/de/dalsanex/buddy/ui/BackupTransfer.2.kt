package de.dalsanex.buddy.ui

import android.content.Context
import android.net.Uri
import de.dalsanex.buddy.data.Einkaufsliste
import de.dalsanex.buddy.data.Einkaufsposition
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FreierKalendereintrag
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.ProduktMitPreisen
import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.Rezeptplanung
import de.dalsanex.buddy.data.Rezeptzutat
import de.dalsanex.buddy.data.Vormerkung
import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.ZipOutputStream

object BackupTransfer {
    // Writes data.json, the CSV tables and the photos into a zip archive. Selection exports
    // skip the original photos and write the display photos as shared entries.
    fun export(
        context: Context,
        destination: Uri,
        items: List<ProduktMitPreisen>,
        kategorien: List<Kategorie>,
        einkaufslisten: List<Einkaufsliste>,
        einkaufspositionen: List<Einkaufsposition>,
        vormerkungen: List<Vormerkung>,
        kochbuecher: List<Kochbuch>,
        rezepte: List<Rezept>,
        rezeptzutaten: List<Rezeptzutat>,
        rezeptplanungen: List<Rezeptplanung> = emptyList(),
        freieKalendereintraege: List<FreierKalendereintrag> = emptyList(),
        foodblogs: List<Foodblog> = emptyList(),
        isSelectionExport: Boolean = false
    ) {
        // A product gets a display entry only when its photo path is non-blank and the file
        // exists; otherwise all four fields stay null and no photo is written. If several products
        // share an id, they collapse into one map entry and the last one wins.
        val produktPhotos = items.associate { item ->
            val displayFile = item.produkt.fotoPfad
                ?.takeIf(String::isNotBlank)
                ?.let(::File)
                ?.takeIf(File::exists)
            // The original photo is skipped for selection exports, when it does not exist, and
            // when it resolves to the display file itself, so one file is never archived under two
            // names.
            val originalFile = displayFile
                ?.takeUnless { isSelectionExport }
                ?.let { originalPhotoPath(it.absolutePath) }
                ?.let(::File)
                ?.takeIf { it.exists() && it.absolutePath != displayFile.absolutePath }
            item.produkt.id to PhotoExport(
                displayFile = displayFile,
                displayEntry = displayFile?.let { "photos/product_${item.produkt.id}_display.jpg" },
                originalFile = originalFile,
                originalEntry = originalFile?.let { "photos/product_${item.produkt.id}_original.jpg" }
            )
        }
        // Recipe photos follow the same rules as product photos. The recipe id keeps each entry
        // name unique within photos/.
        val rezeptPhotos = rezepte.associate { rezept ->
            val displayFile = rezept.fotoPfad
                ?.takeIf(String::isNotBlank)
                ?.let(::File)
                ?.takeIf(File::exists)
            val originalFile = displayFile
                ?.takeUnless { isSelectionExport }
                ?.let { originalPhotoPath(it.absolutePath) }
                ?.let(::File)
                ?.takeIf { it.exists() && it.absolutePath != displayFile.absolutePath }
            rezept.id to PhotoExport(
                displayFile = displayFile,
                displayEntry = displayFile?.let { "photos/recipe_${rezept.id}_display.jpg" },
                originalFile = originalFile,
                originalEntry = originalFile?.let { "photos/recipe_${rezept.id}_original.jpg" }
            )
        }
        // Cookbook covers follow the same rules. The "cookbook_" prefix keeps their names apart
        // from recipe and product entries with the same id.
        val kochbuchCoverPhotos = kochbuecher.associate { buch ->
            val displayFile = buch.coverPfad
                ?.takeIf(String::isNotBlank)
                ?.let(::File)
                ?.takeIf(File::exists)
            val originalFile = displayFile
                ?.takeUnless { isSelectionExport }
                ?.let { originalPhotoPath(it.absolutePath) }
                ?.let(::File)
                ?.takeIf { it.exists() && it.absolutePath != displayFile.absolutePath }
            buch.id to PhotoExport(
                displayFile = displayFile,
                displayEntry = displayFile?.let { "photos/cookbook_${buch.id}_cover.jpg" },
                originalFile = originalFile,
                originalEntry = originalFile?.let { "photos/cookbook_${buch.id}_cover_original.jpg" }
            )
        }
        // Foodblog images follow the same rules as the other photos.
        val foodblogPhotos = foodblogs.associate { blog ->
            val displayFile = blog.bildPfad
                ?.takeIf(String::isNotBlank)
                ?.let(::File)
                ?.takeIf(File::exists)
            val originalFile = displayFile
                ?.takeUnless { isSelectionExport }
                ?.let { originalPhotoPath(it.absolutePath) }
                ?.let(::File)
                ?.takeIf { it.exists() && it.absolutePath != displayFile.absolutePath }
            blog.id to PhotoExport(
                displayFile = displayFile,
                displayEntry = displayFile?.let { "photos/foodblog_${blog.id}_image.jpg" },
                originalFile = originalFile,
                originalEntry = originalFile?.let { "photos/foodblog_${blog.id}_image_original.jpg" }
            )
        }
        // The JSON is built before the destination is opened, so a failure here leaves the target
        // file untouched.
        val json = createJson(
            items, kategorien, produktPhotos, einkaufslisten, einkaufspositionen,
            vormerkungen, kochbuecher, kochbuchCoverPhotos, rezepte, rezeptPhotos, rezeptzutaten, rezeptplanungen, freieKalendereintraege, foodblogs, foodblogPhotos, isSelectionExport
        ).toString(2)
        // A null stream from the resolver becomes an IllegalStateException carrying a user-facing
        // message.
        val output = context.contentResolver.openOutputStream(destination)
            ?: error("Die Exportdatei konnte nicht geöffnet werden.")
        // use closes the zip even when a write throws. Closing it finishes the archive and closes
        // the resolver's stream.
        ZipOutputStream(BufferedOutputStream(output)).use { zip ->
            zip.writeTextEntry("data.json", json)
            zip.writeTextEntry("products.csv", productsCsv(items, produktPhotos))
            zip.writeTextEntry("price-history.csv", priceHistoryCsv(items))
            zip.writeTextEntry("shopping-list.csv", shoppingListCsv(einkaufslisten, einkaufspositionen))
            zip.writeTextEntry("reservations.csv", reservationsCsv(vormerkungen))
            zip.writeTextEntry("cookbooks.csv", cookbooksCsv(kochbuecher, kochbuchCoverPhotos))
            zip.writeTextEntry("foodblogs.csv", foodblogsCsv(foodblogs, foodblogPhotos))
            zip.writeTextEntry("recipes.csv", recipesCsv(rezepte, rezeptPhotos))
            zip.writeTextEntry("recipe-ingredients.csv", recipeIngredientsCsv(rezeptzutaten))
            zip.writeTextEntry("recipe-planning.csv", recipePlanningCsv(rezeptplanungen))
            zip.writeTextEntry("free-calendar-entries.csv", freeCalendarEntriesCsv(freieKalendereintraege))
            (produktPhotos.values + rezeptPhotos.values + kochbuchCoverPhotos.values + foodblogPhotos.values).forEach { photo ->
                photo.displayFile?.let { source ->
                    val name = checkNotNull(photo.displayEntry)
                    // displayEntry is set exactly when displayFile is, so the checkNotNull above
                    // cannot fail.
                    if (isSelectionExport) zip.writeSharedPhotoEntry(name, source)
                    else zip.writeFileEntry(name, source)
                }
                // originalEntry is set exactly when originalFile is, which makes this checkNotNull
                // hold as well.
                photo.originalFile?.let { source ->
                    zip.writeFileEntry(checkNotNull(photo.originalEntry), source)
                }
            }
        }
    }

}
