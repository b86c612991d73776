/*
 * Extends a FreierKalendereintrag comparator so entries it ties are then ordered by erstelltAm.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.FreierKalendereintrag

private fun Comparator<FreierKalendereintrag>.thenByImportedFreeEntryErstelltAm(): Comparator<FreierKalendereintrag> =
    Comparator { first, second ->
        val previousCompare = compare(first, second)
        // Receiver order wins; on a tie the smaller erstelltAm sorts first.
        if (previousCompare != 0) return@Comparator previousCompare
        first.erstelltAm.compareTo(second.erstelltAm)
    }
