/*
 * Passes produkt to the matching repository call and hands its Boolean result to onFinished;
 * failures propagate to the caller.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Produkt
import de.dalsanex.buddy.data.SuMaRepository

suspend fun verknuepftesProduktZurEinkaufslisteHinzufuegen(
    repository: SuMaRepository,
    produkt: Produkt,
    onFinished: (Boolean) -> Unit
) {
    onFinished(repository.verknuepftesProduktZurEinkaufslisteHinzufuegen(produkt))
}
