/*
 * Runs the repository call for rezept and zutaten, then passes its Int result to onFinished or an
 * error message to onError.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.Rezeptzutat
import de.dalsanex.buddy.data.SuMaRepository

suspend fun rezeptZurEinkaufslisteHinzufuegen(
    repository: SuMaRepository,
    rezept: Rezept,
    zutaten: List<Rezeptzutat>,
    onFinished: (Int) -> Unit,
    onError: (String) -> Unit
) {
    // Only the repository call is guarded, so an exception thrown by onFinished itself is not
    // caught.
    runCatching {
        repository.rezeptZurEinkaufslisteHinzufuegen(rezept, zutaten)
    }.onSuccess(onFinished)
        .onFailure { throwable ->
            onError(throwable.message ?: "Die Zutaten konnten nicht übernommen werden.")
        }
}
