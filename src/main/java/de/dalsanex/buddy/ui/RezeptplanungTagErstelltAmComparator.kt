/*
 * Adds erstelltAm as a tie-breaker to an existing Rezeptplanung comparator.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezeptplanung

private fun Comparator<Rezeptplanung>.thenByPlanungErstelltAm(): Comparator<Rezeptplanung> =
    Comparator { first, second ->
        val previousCompare = compare(first, second)
        // A non-zero receiver result is returned unchanged; ties fall back to earlier erstelltAm.
        if (previousCompare != 0) return@Comparator previousCompare
        first.erstelltAm.compareTo(second.erstelltAm)
    }
