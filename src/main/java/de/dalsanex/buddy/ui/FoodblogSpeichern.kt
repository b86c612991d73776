/*
 * Saves a new or edited food blog through the repository and reports either the saved id or an
 * error message to the callbacks.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Foodblog

internal suspend fun foodblogSpeichern(
    foodblog: Foodblog?,
    name: String,
    url: String,
    beschreibung: String,
    bildPfad: String,
    model: MainViewModel,
    onSaved: (Long) -> Unit,
    onError: (String) -> Unit
) {
    val result = runCatching {
        model.repository.foodblogSpeichern(
            (foodblog ?: Foodblog(name = name, url = url)).copy(
                name = name,
                url = url,
                beschreibung = beschreibung,
                bildPfad = bildPfad
            )
        )
    }
    result.onSuccess { id ->
        if (foodblog != null && foodblog.bildPfad != bildPfad) {
            // This runs only after a successful save that changed the photo path, so a failed save
            // never deletes the old image.
            deletePhotoFiles(foodblog.bildPfad, originalPhotoPath(bildPfad))
        }
        onSaved(id)
    }.onFailure { throwable ->
        onError(throwable.message ?: "Der Foodblog konnte nicht gespeichert werden.")
    }
}
