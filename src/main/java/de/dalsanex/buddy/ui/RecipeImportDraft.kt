/*
 * One ingredient row by id, with a selected flag and menge and bezeichnung strings.
 */
package de.dalsanex.buddy.ui

private data class RecipeImportDraft(
    val ingredientId: Long,
    val selected: Boolean,
    val menge: String,
    val bezeichnung: String,
)
