/*
 * Represents the product list as one of three states: loading, empty, or showing products.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.ProduktMitPreisen

/** Zustände der Produktliste. */
sealed interface CatalogUiState {
    data object Loading : CatalogUiState
    data object Empty : CatalogUiState
    data class Content(val produkte: List<ProduktMitPreisen>) : CatalogUiState
}
