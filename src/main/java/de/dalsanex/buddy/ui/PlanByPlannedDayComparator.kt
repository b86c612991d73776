/*
 * Orders plannings by ascending geplanterTag, mapping a missing day to Long.MIN_VALUE before
 * comparing with compareValues.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezeptplanung

class PlanByPlannedDayComparator : Comparator<Rezeptplanung> {
    // Planungen ohne Tag werden zuerst einsortiert.
    override fun compare(a: Rezeptplanung, b: Rezeptplanung): Int =
        compareValues(a.geplanterTag ?: Long.MIN_VALUE, b.geplanterTag ?: Long.MIN_VALUE)
}
