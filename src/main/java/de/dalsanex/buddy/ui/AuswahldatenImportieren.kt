/*
 * Imports a prepared selection export into the repository and reports either the result or an
 * error message through onResult, never both. Input that is not a selection export is rejected,
 * and its prepared files are removed first. On success, photo files of products the repository
 * skipped are deleted. On failure, the import's files are removed. All file cleanup runs on the IO
 * dispatcher before onResult is called.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.AuswahlImportErgebnis

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun auswahldatenImportieren(
    model: MainViewModel,
    preparedImport: PreparedImport,
    onResult: (AuswahlImportErgebnis?, String?) -> Unit
) {
    if (!preparedImport.isSelectionExport) {
        withContext(Dispatchers.IO) { preparedImport.removeFiles() }
        onResult(null, "Die Datei ist kein geteilter Suma-Buddy-Inhalt.")
        return
    }
    // Exceptions from the repository are caught here, so onResult gets their message or the
    // fallback text. Exceptions from the photo cleanup in onSuccess are not caught.
    runCatching {
        model.repository.auswahldatenErgaenzen(
            kategorien = preparedImport.kategorien,
            produkte = preparedImport.produkte,
            ladenpreise = preparedImport.ladenpreise,
            preiseintraege = preparedImport.preiseintraege,
            kochbuecher = preparedImport.kochbuecher,
            foodblogs = preparedImport.foodblogs,
            rezepte = preparedImport.rezepte,
            rezeptzutaten = preparedImport.rezeptzutaten
        )
    }.onSuccess { ergebnis ->
        withContext(Dispatchers.IO) { preparedImport.deletePhotosOfSkippedProducts(ergebnis) }
        onResult(ergebnis, null)
    }.onFailure { throwable ->
        withContext(Dispatchers.IO) { preparedImport.remove() }
        onResult(
            null,
            throwable.message ?: "Die ausgewählten Inhalte konnten nicht importiert werden."
        )
    }
}
