/*
 * Adds ascending id as the final tie-break after a previous planning comparator returns 0.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezeptplanung

class PlanByIdComparator(private val previous: Comparator<Rezeptplanung>) : Comparator<Rezeptplanung> {
    override fun compare(a: Rezeptplanung, b: Rezeptplanung): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.id, b.id)
    }
}
