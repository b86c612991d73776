/*
 * Keeps the previous comparator's result and, only for ties, orders shopping positions by
 * ascending reihenfolge, their position in the list.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Einkaufsposition

class ShoppingItemByOrderComparator(private val previous: Comparator<Einkaufsposition>) : Comparator<Einkaufsposition> {
    override fun compare(a: Einkaufsposition, b: Einkaufsposition): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.reihenfolge, b.reihenfolge)
    }
}
