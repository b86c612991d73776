/*
 * Passes rezeptIds with today's epoch day to the repository and reports its Int result; exceptions
 * propagate.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.SuMaRepository
import java.time.LocalDate

suspend fun rezeptplanungenHinzufuegen(
    repository: SuMaRepository,
    rezeptIds: List<Long>,
    onFinished: (Int) -> Unit
) {
    onFinished(repository.rezeptplanungenHinzufuegen(rezeptIds, LocalDate.now().toEpochDay()))
}
