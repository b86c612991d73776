/*
 * Shares chosen products or recipes as a .suma file and checks such files on import. Both public
 * share builders require a non-empty selection and hand off to createShareIntent. It clears a
 * cache subdirectory, writes the file through BackupTransfer.export with isSelectionExport set,
 * and wraps the file's FileProvider URI in an ACTION_SEND intent. prepareImport reuses
 * BackupTransfer.prepareImport, then rejects any result that is not a selection export holding
 * only products or recipes.
 */
package de.dalsanex.buddy.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.ProduktMitPreisen
import de.dalsanex.buddy.data.RezeptMitZutaten
import java.io.File

/**
 * Custom MIME type set on every share intent built here.
 */
internal const val SELECTION_MIME_TYPE = "application/vnd.suma-buddy.selection"

private const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=de.dalsanex.buddy"

internal object SelectionTransfer {
    fun createProductsShareIntent(
        context: Context,
        products: List<ProduktMitPreisen>
    ): Intent {
        // require throws IllegalArgumentException with this message when nothing is selected.
        require(products.isNotEmpty()) { "Bitte wähle mindestens ein Produkt aus." }
        // The label is singular only for one item, so three products give "3 Produkte". Recipes
        // stay empty, so the file carries only products and their categories.
        return createShareIntent(
            context = context,
            fileName = "Suma-Buddy-Produkte.suma",
            title = "Suma Buddy Produkte",
            label = if (products.size == 1) "1 Produkt" else "${products.size} Produkte",
            products = products,
            recipes = emptyList()
        )
    }

    fun createRecipesShareIntent(
        context: Context,
        recipes: List<RezeptMitZutaten>
    ): Intent {
        require(recipes.isNotEmpty()) { "Bitte wähle mindestens ein Rezept aus." }
        // Mirrors the product case: products stay empty, and cookbooks and food blogs are derived
        // from the recipes.
        return createShareIntent(
            context = context,
            fileName = "Suma-Buddy-Rezepte.suma",
            title = "Suma Buddy Rezepte",
            label = if (recipes.size == 1) "1 Rezept" else "${recipes.size} Rezepte",
            products = emptyList(),
            recipes = recipes
        )
    }

    fun prepareImport(context: Context, source: Uri): PreparedImport {
        // The general backup import parses the file first; the checks below only narrow what is
        // accepted.
        val prepared = BackupTransfer.prepareImport(context, source)
        return try {
            require(prepared.isSelectionExport) {
                "Die Datei ist kein geteilter Suma-Buddy-Inhalt."
            }
            // A shared file must hold no einkaufslisten, einkaufspositionen or vormerkungen,
            // matching the empty lists createShareIntent writes.
            require(
                prepared.einkaufslisten.isEmpty() &&
                    prepared.einkaufspositionen.isEmpty() &&
                    prepared.vormerkungen.isEmpty()
            ) {
                "Die Datei enthält unerwartete Daten."
            }
            require(prepared.produkte.isNotEmpty() || prepared.rezepte.isNotEmpty()) {
                "Die geteilte Datei enthält keine Produkte oder Rezepte."
            }
            prepared
        } catch (error: Throwable) {
            BackupTransfer.removeImportedFiles(prepared)
            throw error
        }
    }

    private fun createShareIntent(
        context: Context,
        fileName: String,
        title: String,
        label: String,
        products: List<ProduktMitPreisen>,
        recipes: List<RezeptMitZutaten>
    ): Intent {
        // The directory is emptied before each export, so only the most recent shared file stays
        // in the cache.
        val exportDirectory = File(context.cacheDir, "shared_selections")
        exportDirectory.mkdirs()
        // listFiles returns null when the path is not a readable directory; orEmpty turns that
        // into no deletions.
        exportDirectory.listFiles()
            .orEmpty()
            .forEach { file -> file.deleteRecursively() }
        val exportFile = File(exportDirectory, fileName)
        // The authority must match a FileProvider declared as packageName plus ".files".
        // getUriForFile throws if the file lies outside that provider's configured paths.
        val exportUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            exportFile
        )
        // Categories are deduplicated case-insensitively and keep the first spelling, so "Obst"
        // and "obst" yield one Kategorie "Obst". Cookbooks and food blogs are deduplicated by id,
        // since several recipes can share one.
        BackupTransfer.export(
            context = context,
            destination = exportUri,
            items = products,
            kategorien = products
                .mapNotNull { item -> item.produkt.kategorie }
                .distinctBy { category -> category.lowercase() }
                .map(::Kategorie),
            einkaufspositionen = emptyList(),
            vormerkungen = emptyList(),
            einkaufslisten = emptyList(),
            kochbuecher = recipes.mapNotNull(RezeptMitZutaten::kochbuch).distinctBy { book -> book.id },
            rezepte = recipes.map(RezeptMitZutaten::rezept),
            rezeptzutaten = recipes.flatMap(RezeptMitZutaten::sortierteZutaten),
            foodblogs = recipes.mapNotNull(RezeptMitZutaten::foodblog).distinctBy { flow -> flow.id },
            isSelectionExport = true
        )

        return Intent(Intent.ACTION_SEND).apply {
            type = SELECTION_MIME_TYPE
            // EXTRA_STREAM carries the file; the text adds a store link for recipients who do not
            // have the app.
            putExtra(Intent.EXTRA_STREAM, exportUri)
            putExtra(
                Intent.EXTRA_TEXT,
                "$label aus Suma Buddy. Zum Importieren die angehängte Datei öffnen.\n\nSuma Buddy noch nicht installiert? $PLAY_STORE_URL"
            )
            putExtra(Intent.EXTRA_TITLE, title)
            // ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read
            // the content URI, because the grant covers URIs in the clip data.
            clipData = ClipData.newRawUri(title, exportUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
