/*
 * Looks up product data for a scanned barcode and reports one outcome through onFinished. It
 * normalises the barcode, checks the repository for a stored product, queries the OpenFacts client
 * on the IO dispatcher, and then checks the repository again with the returned barcode.
 * currentProduktId lets the product being edited match its own barcode without counting as a
 * duplicate.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.OpenFactsProduct
import de.dalsanex.buddy.data.OpenFactsResult
import de.dalsanex.buddy.data.normalizeBarcode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.produktdatenSuchen(
        scannedBarcode: String,
        onFinished: (BarcodeLookupResult) -> Unit,
        currentProduktId: Long? = null,
    ) {
        val normalizedBarcode = normalizeBarcode(scannedBarcode)
        // A barcode that normalises to blank stops the search before any lookup and reports an
        // empty barcode.
        if (normalizedBarcode.isBlank()) {
            onFinished(BarcodeLookupResult.Failed("", "Der gescannte Barcode ist ungültig."))
            return
        }
        repository.produktMitBarcode(normalizedBarcode)?.let {
            // Any match counts as a duplicate when no product is being edited; otherwise only a
            // match on another product does.
            if (currentProduktId == null || it.id != currentProduktId) {
                onFinished(BarcodeLookupResult.ExistingProduct(it.id, it.name))
                return
            }
        }

        // A Found result keeps its own barcode after normalising it, falling back to the scanned
        // barcode when that comes out blank.
        val product: OpenFactsProduct = when (val result = withContext(Dispatchers.IO) { openFactsClient.lookup(normalizedBarcode) }) {
            is OpenFactsResult.Found -> result.product.copy(
                barcode = normalizeBarcode(result.product.barcode).ifBlank { normalizedBarcode },
            )
            OpenFactsResult.NotFound -> {
                onFinished(BarcodeLookupResult.NotFound(normalizedBarcode))
                return
            }
            is OpenFactsResult.Failed -> {
                onFinished(BarcodeLookupResult.Failed(normalizedBarcode, result.message))
                return
            }
        }

        // The lookup may return a different canonical barcode, so check for duplicates again
        repository.produktMitBarcode(product.barcode)?.let {
            if (currentProduktId == null || it.id != currentProduktId) {
                onFinished(BarcodeLookupResult.ExistingProduct(it.id, it.name))
                return
            }
        }
        onFinished(BarcodeLookupResult.ProductData(product))
    }
