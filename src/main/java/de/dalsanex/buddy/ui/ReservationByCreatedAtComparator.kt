/*
 * Orders reservations by ascending creation time erstelltAm, without a further tie-break.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Vormerkung

class ReservationByCreatedAtComparator : Comparator<Vormerkung> {
    override fun compare(a: Vormerkung, b: Vormerkung): Int =
        compareValues(a.erstelltAm, b.erstelltAm)
}
