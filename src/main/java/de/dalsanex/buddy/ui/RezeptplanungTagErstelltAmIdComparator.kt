/*
 * Extends a Rezeptplanung comparator so remaining ties are settled by id.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezeptplanung

private fun Comparator<Rezeptplanung>.thenByPlanungId(): Comparator<Rezeptplanung> =
    Comparator { first, second ->
        val previousCompare = compare(first, second)
        // Only a receiver tie reaches this line, e.g. id 4 before 9.
        if (previousCompare != 0) return@Comparator previousCompare
        first.id.compareTo(second.id)
    }
