/*
 * Adds reihenfolge as a tie-breaker to any existing Einkaufsposition comparator.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Einkaufsposition

private fun Comparator<Einkaufsposition>.thenByReihenfolge(): Comparator<Einkaufsposition> =
    Comparator { first, second ->
        val previousCompare = compare(first, second)
        // A non-zero result from the receiver wins; only on 0 does reihenfolge decide, e.g. 1
        // before 3.
        if (previousCompare != 0) return@Comparator previousCompare
        first.reihenfolge.compareTo(second.reihenfolge)
    }
