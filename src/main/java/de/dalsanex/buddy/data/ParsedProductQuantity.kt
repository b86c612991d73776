/*
 * Pairs a quantity value string with its recognized unit.
 */
package de.dalsanex.buddy.data

data class ParsedProductQuantity(
    val value: String,
    val unit: Mengeneinheit,
)
