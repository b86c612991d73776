/*
 * Groups shopping positions by ascending einkaufslisteId; positions on the same list compare as
 * equal.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Einkaufsposition

class ShoppingItemByListIdComparator : Comparator<Einkaufsposition> {
    override fun compare(a: Einkaufsposition, b: Einkaufsposition): Int =
        compareValues(a.einkaufslisteId, b.einkaufslisteId)
}
