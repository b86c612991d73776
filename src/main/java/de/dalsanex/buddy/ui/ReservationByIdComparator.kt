/*
 * Falls back to ascending id when the previous reservation comparator returns 0, giving a total
 * order on distinct ids.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Vormerkung

class ReservationByIdComparator(private val previous: Comparator<Vormerkung>) : Comparator<Vormerkung> {
    override fun compare(a: Vormerkung, b: Vormerkung): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.id, b.id)
    }
}
