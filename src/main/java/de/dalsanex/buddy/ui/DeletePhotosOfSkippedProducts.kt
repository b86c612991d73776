/*
 * Deletes the photo files of prepared products whose ids appear in the result's skipped set, so
 * skipped products leave no photos behind.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.AuswahlImportErgebnis

internal fun PreparedImport.deletePhotosOfSkippedProducts(ergebnis: AuswahlImportErgebnis) {
    produkte
        .filter { it.id in ergebnis.uebersprungeneProduktIds }
        .forEach { deletePhotoFiles(it.fotoPfad) }
}
