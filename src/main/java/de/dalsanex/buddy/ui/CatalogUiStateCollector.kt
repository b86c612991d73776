package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Produkt
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogUiStateCollector(
    private val collector: FlowCollector<CatalogUiState>
) : FlowCollector<List<Produkt>> {
    override suspend fun emit(value: List<Produkt>) {
        // An empty list becomes Empty, so Content never carries zero products.
        collector.emit(if (value.isEmpty()) CatalogUiState.Empty else CatalogUiState.Content(value))
    }
}
