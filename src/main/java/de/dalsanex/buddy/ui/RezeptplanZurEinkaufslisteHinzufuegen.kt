/*
 * Runs the repository call for uebernahmen and vormerkungIds, then passes its result object to
 * onFinished or an error message to onError.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.RezeptEinkaufsuebernahme
import de.dalsanex.buddy.data.RezeptplanEinkaufsuebernahmeErgebnis
import de.dalsanex.buddy.data.SuMaRepository

suspend fun rezeptplanZurEinkaufslisteHinzufuegen(
    repository: SuMaRepository,
    uebernahmen: List<RezeptEinkaufsuebernahme>,
    vormerkungIds: List<Long>,
    onFinished: (RezeptplanEinkaufsuebernahmeErgebnis) -> Unit,
    onError: (String) -> Unit
) {
    // Only the repository call is guarded, and a failure with a null message gets the fixed
    // fallback text instead.
    runCatching {
        repository.rezeptplanZurEinkaufslisteHinzufuegen(uebernahmen, vormerkungIds)
    }.onSuccess(onFinished)
        .onFailure { throwable ->
            onError(throwable.message ?: "Die geplanten Zutaten konnten nicht übernommen werden.")
        }
}
