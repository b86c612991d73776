/*
 * One list row that may stand for several items; its ids and purchase state come from all of them.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Einkaufsposition

internal data class ShoppingListDisplayEntry(
    val key: String,
    val items: List<Einkaufsposition>,
    val mainItem: Einkaufsposition,
    val quantity: String,
    val description: String,
    val subtitle: String?,
    val groupId: Long?
) {
    val ids: List<Long>
        get() = items.map(Einkaufsposition::id)
    /**
     * True for an empty items list.
     */
    val allPurchased: Boolean
        get() = items.all(Einkaufsposition::gekauft)
    val partiallyPurchased: Boolean
        get() = items.any(Einkaufsposition::gekauft) && !allPurchased
}
