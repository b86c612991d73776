/*
 * Saves a cookbook, either the one passed in or a new one built from the title and author, and
 * reports the stored id or an error message through the callbacks.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Kochbuch

suspend fun MainViewModel.kochbuchSpeichern(
    kochbuch: Kochbuch?,
    titel: String,
    autor: String,
    coverPfad: String,
    onSaved: (Long) -> Unit,
    onError: (String) -> Unit,
) {
    // A null kochbuch means a new book; the copy still sets coverPfad, which the constructor call
    // leaves out.
    val bookToSave = (kochbuch ?: Kochbuch(titel = titel, autor = autor)).copy(titel = titel, autor = autor, coverPfad = coverPfad)
    runCatching { repository.kochbuchSpeichern(bookToSave) }
        .onSuccess { id ->
            // The old cover is only removed once the new one has been saved
            if (kochbuch != null && kochbuch.coverPfad != coverPfad) {
                deletePhotoFiles(kochbuch.coverPfad, originalPhotoPath(coverPfad))
            }
            onSaved(id)
        }
        .onFailure { e -> onError(e.message ?: "Das Kochbuch konnte nicht gespeichert werden.") }
}
