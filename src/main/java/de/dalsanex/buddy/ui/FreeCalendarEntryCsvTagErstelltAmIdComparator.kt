/*
 * Extends a FreierKalendereintrag comparator with id as a further tie-breaker.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.FreierKalendereintrag

private fun Comparator<FreierKalendereintrag>.thenByImportedFreeEntryId(): Comparator<FreierKalendereintrag> =
    Comparator { first, second ->
        val previousCompare = compare(first, second)
        // Only entries equal under the receiver reach the id check, e.g. id 2 before 5.
        if (previousCompare != 0) return@Comparator previousCompare
        first.id.compareTo(second.id)
    }
