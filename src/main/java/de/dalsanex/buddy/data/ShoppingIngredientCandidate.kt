/*
 * Pairs a key string with a description string as one immutable value compared by both fields.
 */
package de.dalsanex.buddy.data

data class ShoppingIngredientCandidate(
    val key: String,
    val description: String
)
