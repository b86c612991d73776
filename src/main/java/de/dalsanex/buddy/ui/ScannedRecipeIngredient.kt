/*
 * Holds one scanned ingredient line as raw amount text and name text.
 */
package de.dalsanex.buddy.ui

data class ScannedRecipeIngredient(
    val amount: String,
    val name: String
)
