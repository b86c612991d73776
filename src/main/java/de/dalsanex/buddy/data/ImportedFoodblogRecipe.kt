/*
 * Carries one recipe imported from a food blog; the amount value may be null.
 */
package de.dalsanex.buddy.data

data class ImportedFoodblogRecipe(
    val name: String,
    val originalUrl: String,
    val foodblogUrl: String,
    val mengeText: String,
    val mengeWert: Int?,
    val mengeEinheit: String,
    val zutaten: List<String>,
    val bildPfad: String
)
