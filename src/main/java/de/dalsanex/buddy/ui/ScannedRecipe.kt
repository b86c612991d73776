/*
 * Holds a scanned recipe: its name, an optional person count and its ingredients.
 */
package de.dalsanex.buddy.ui

data class ScannedRecipe(
    val name: String,
    val persons: Int?,
    val ingredients: List<ScannedRecipeIngredient>
)
