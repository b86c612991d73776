/*
 * Holds the display rows after suggestions are applied, plus the resulting combinations.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.EinkaufspositionsZusammenfassung

internal data class ShoppingListSuggestionApplication(
    val entries: List<ShoppingListDisplayEntry>,
    val combinations: List<EinkaufspositionsZusammenfassung>
)
