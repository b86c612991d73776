/*
 * Adds reihenfolge as a tie-breaker to an existing Rezeptzutat comparator.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezeptzutat

private fun Comparator<Rezeptzutat>.thenByReihenfolge(): Comparator<Rezeptzutat> =
    Comparator { first, second ->
        val previousCompare = compare(first, second)
        // The receiver's non-zero result wins; equal items order by reihenfolge, e.g. 0 before 2.
        if (previousCompare != 0) return@Comparator previousCompare
        first.reihenfolge.compareTo(second.reihenfolge)
    }
