/*
 * Holds the rebuilt display rows together with the combination a draft merge produced.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.EinkaufspositionsZusammenfassung

internal data class ShoppingListDraftMergeResult(
    val entries: List<ShoppingListDisplayEntry>,
    val combination: EinkaufspositionsZusammenfassung
)
