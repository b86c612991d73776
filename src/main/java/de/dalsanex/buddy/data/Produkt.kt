/*
 * Holds one product record, where id defaults to 0 and quantity, barcode and category are optional
 * or empty by default.
 */
package de.dalsanex.buddy.data

data class Produkt(
    val id: Long = 0,
    val name: String,
    val untertitel: String,
    val menge: String = "",
    val mengeWert: String? = null,
    val mengeneinheit: Mengeneinheit? = null,
    val barcode: String? = null,
    val fotoPfad: String,
    val urteil: Urteil,
    val notiz: String,
    val kategorie: String? = null
)
