/*
 * Creates a product from raw form input and reports the repository's new id to onSaved. Any
 * exception, including one from parsing the price, reaches onError as a message.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Mengeneinheit
import de.dalsanex.buddy.data.Urteil

suspend fun MainViewModel.neuesProdukt(
        name: String,
        mengeWert: String,
        mengeneinheit: Mengeneinheit?,
        barcode: String?,
        fotoPfad: String?,
        urteil: Urteil,
        notiz: String,
        kategorieName: String,
        ladenName: String,
        preisText: String,
        onSaved: (Long) -> Unit,
        onError: (String) -> Unit,
    ) {
        runCatching {
                // Category and shop names are trimmed, and a blank result becomes null, so "  " is
                // stored as no category while " Obst " becomes "Obst".
                val kategorie = kategorieName.trim().ifBlank { null }
                val laden = ladenName.trim().ifBlank { null }
                val preis = parsePreis(preisText)
                repository.neuesProdukt(name, mengeWert, mengeneinheit, barcode, fotoPfad, urteil, notiz, kategorie, laden, preis)
            }
            .onSuccess { id -> onSaved(id) }
            .onFailure { e -> onError(saveErrorMessage(e)) }
    }
