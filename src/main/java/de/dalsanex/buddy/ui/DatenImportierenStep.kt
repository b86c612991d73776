/*
 * Imports a backup from a Uri in three stages: the backup is read on the IO dispatcher, the
 * repository's data is replaced with the parsed records, and a cleanup runs on IO. Every path
 * calls onFinished exactly once, with a message on failure or for a selection export, and with
 * null on success.
 */
package de.dalsanex.buddy.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun datenImportierenStep(
    model: MainViewModel,
    source: Uri,
    onFinished: (String?) -> Unit
) {
    // Any throwable from preparation ends the step with its message or a fallback text, before the
    // repository is touched.
    val preparedImport = try {
        withContext(Dispatchers.IO) { prepareImportStep(model, source) }
    } catch (error: Throwable) {
        onFinished(error.message ?: "Das Backup konnte nicht gelesen werden.")
        return
    }

    // Selection exports are not imported here; their prepared files go to the selection cleanup
    // instead.
    if (preparedImport.isSelectionExport) {
        withContext(Dispatchers.IO) { importSelectionCleanup(preparedImport) }
        onFinished("Geteilte Rezepte und Produkte werden durch Öffnen der Datei importiert.")
        return
    }

    try {
        model.repository.datenErsetzen(
            kategorien = preparedImport.kategorien,
            produkte = preparedImport.produkte,
            ladenpreise = preparedImport.ladenpreise,
            preiseintraege = preparedImport.preiseintraege,
            einkaufslisten = preparedImport.einkaufslisten,
            einkaufspositionen = preparedImport.einkaufspositionen,
            vormerkungen = preparedImport.vormerkungen,
            kochbuecher = preparedImport.kochbuecher,
            foodblogs = preparedImport.foodblogs,
            rezepte = preparedImport.rezepte,
            rezeptzutaten = preparedImport.rezeptzutaten,
            rezeptplanungen = preparedImport.rezeptplanungen,
            freieKalendereintraege = preparedImport.freieKalendereintraege
        )
    } catch (error: Throwable) {
        // A failed replacement runs the failure cleanup before reporting.
        withContext(Dispatchers.IO) { importFailureCleanup(preparedImport) }
        onFinished(error.message ?: "Das Backup konnte nicht importiert werden.")
        return
    }

    // Photo cleanup runs only after a successful replacement.
    withContext(Dispatchers.IO) { importPhotoCleanup(model, preparedImport) }
    onFinished(null)
}
