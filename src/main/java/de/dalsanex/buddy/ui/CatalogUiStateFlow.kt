/*
 * A flow that, on each collect, collects the source list flow and forwards every list as a catalog
 * UI state.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.ProduktMitPreisen
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogUiStateFlow(
    private val source: Flow<List<ProduktMitPreisen>>
) : Flow<CatalogUiState> {
    override suspend fun collect(collector: FlowCollector<CatalogUiState>) {
        source.collect(CatalogUiStateCollector(collector))
    }
}
