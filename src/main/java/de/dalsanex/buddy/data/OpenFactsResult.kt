/*
 * Lists the three outcomes a barcode lookup can end in.
 */
package de.dalsanex.buddy.data

sealed interface OpenFactsResult {
    data class Found(val product: OpenFactsProduct) : OpenFactsResult
    data object NotFound : OpenFactsResult
    data class Failed(val message: String) : OpenFactsResult
}
