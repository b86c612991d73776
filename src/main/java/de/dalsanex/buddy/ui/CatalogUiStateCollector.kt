/*
 * Turns each emitted product list into a catalog UI state for the wrapped downstream collector.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.ProduktMitPreisen
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogUiStateCollector(
    private val collector: FlowCollector<CatalogUiState>
) : FlowCollector<List<ProduktMitPreisen>> {
    override suspend fun emit(value: List<ProduktMitPreisen>) {
        // Empty lists become Empty, so Content never holds an empty list.
        collector.emit(if (value.isEmpty()) CatalogUiState.Empty else CatalogUiState.Content(value))
    }
}
