/*
 * Names the display rows, by their keys, proposed as similar.
 */
package de.dalsanex.buddy.ui

internal data class ShoppingListSimilaritySuggestion(
    val entryKeys: List<String>
)
