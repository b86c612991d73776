/*
 * Breaks ties of a previous planning comparator by ascending erstelltAm; the previous result wins
 * whenever it is non-zero.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezeptplanung

class PlanByCreatedAtComparator(private val previous: Comparator<Rezeptplanung>) : Comparator<Rezeptplanung> {
    override fun compare(a: Rezeptplanung, b: Rezeptplanung): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.erstelltAm, b.erstelltAm)
    }
}
