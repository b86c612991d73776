/*
 * Immutable noted item holding an amount and a label, optionally linked to a product and to where
 * it came from.
 */
package de.dalsanex.buddy.data

/**
 * erstelltAm takes the current epoch milliseconds at construction unless given.
 */
data class Vormerkung(
    val id: Long = 0,
    val menge: String,
    val bezeichnung: String,
    val erstelltAm: Long = System.currentTimeMillis(),
    /** Optional: verknüpftes Produkt. */
    val produktId: Long? = null,
    val herkunft: EinkaufspositionHerkunft = EinkaufspositionHerkunft.VORMERKUNG,
    val herkunftId: Long? = null,
    val herkunftName: String? = null,
    val herkunftEintragId: Long? = null
)
