package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.Produkt
import de.dalsanex.buddy.data.Rezept
import java.io.File

/**
 * Each import record pairs an entity with the backup entry names of its pictures, while
 * PhotoExport pairs local files with their entry names.
 */
object BackupTransfer {

    /** Produkt mit den Namen seiner Foto-Einträge im Backup. */
    private data class ProductImport(
        val produkt:       Produkt,
        val displayEntry:  String?,
        val originalEntry: String?
    )

    /**
     * Rezept mit Foto-Einträgen, Angaben zum Buch und Cover-Einträgen.
     */
    private data class RecipeImport(
        val rezept:        Rezept,
        val displayEntry:  String?,
        val originalEntry: String?,
        val legacyBookTitle: String,
        val legacyBookAuthor: String,
        val coverEntry: String?,
        val coverOriginalEntry: String?
    )

    /**
     * A Kochbuch with the entry names of its cover and cover original, either of which may be
     * null.
     */
    private data class CookbookImport(
        val kochbuch: Kochbuch,
        val coverEntry: String?,
        val coverOriginalEntry: String?
    )

    /**
     * A Foodblog with the entry names of its image and image original, either of which may be
     * null.
     */
    private data class FoodblogImport(
        val foodblog: Foodblog,
        val imageEntry: String?,
        val imageOriginalEntry: String?
    )

    /** Foto-Dateien und ihre Eintragsnamen für den Export. */
    private data class PhotoExport(
        val displayFile:   File?,
        val displayEntry:  String?,
        val originalFile:  File?,
        val originalEntry: String?
    )
}
