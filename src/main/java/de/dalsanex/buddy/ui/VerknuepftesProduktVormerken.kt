/*
 * Passes produkt to the repository and hands its Boolean result to onFinished; exceptions are not
 * caught.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Produkt
import de.dalsanex.buddy.data.SuMaRepository

suspend fun verknuepftesProduktVormerken(
    repository: SuMaRepository,
    produkt: Produkt,
    onFinished: (Boolean) -> Unit
) {
    onFinished(repository.verknuepftesProduktVormerken(produkt))
}
