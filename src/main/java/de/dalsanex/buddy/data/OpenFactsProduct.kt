/*
 * Holds the product fields taken from one lookup reply.
 */
package de.dalsanex.buddy.data

data class OpenFactsProduct(
    val barcode: String,
    val name: String,
    val mengeWert: String?,
    val mengeneinheit: Mengeneinheit?,
)
