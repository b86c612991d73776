package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.OpenFactsProduct

/**
 * Ergebnis einer Barcode-Nachschlage-Anfrage.
 *
 * Die Varianten unterscheiden "Produktdaten gefunden", "bereits
 * vorhandenes Produkt", "nicht gefunden" und "technischer Fehler".
 */
sealed interface BarcodeLookupResult {
    data class ProductData(val product: OpenFactsProduct) : BarcodeLookupResult

    /**
     * Carries only the id and name of an already stored product, with no looked-up product data.
     */
    data class ExistingProduct(val produktId: Long, val name: String) : BarcodeLookupResult

    data class NotFound(val barcode: String) : BarcodeLookupResult

    /**
     * Like NotFound, it keeps the barcode, so callers can still show which code was looked up.
     */
    data class Failed(val barcode: String, val message: String) : BarcodeLookupResult
}
