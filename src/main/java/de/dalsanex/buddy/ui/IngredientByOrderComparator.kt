/*
 * Extends a previous ingredient comparator with a tie-break on ascending reihenfolge, consulted
 * only when the previous one returns 0.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezeptzutat

class IngredientByOrderComparator(private val previous: Comparator<Rezeptzutat>) : Comparator<Rezeptzutat> {
    override fun compare(a: Rezeptzutat, b: Rezeptzutat): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.reihenfolge, b.reihenfolge)
    }
}
