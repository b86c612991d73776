package de.dalsanex.buddy.data

/**
 * Outcome of adding a shared selection: how many products and recipes were added, and the ids (as
 * given in the file) of the products skipped because their barcode already exists.
 */
data class AuswahlImportErgebnis(
    val produkte: Int,
    val rezepte: Int,
    val uebersprungeneProduktIds: Set<Long>
)
