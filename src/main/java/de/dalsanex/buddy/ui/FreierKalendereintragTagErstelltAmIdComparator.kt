/*
 * Appends id as the deciding key to a FreierKalendereintrag comparator.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.FreierKalendereintrag

private fun Comparator<FreierKalendereintrag>.thenByFreierKalendereintragId(): Comparator<FreierKalendereintrag> =
    Comparator { first, second ->
        val previousCompare = compare(first, second)
        // Reached only on a receiver tie; then the lower id sorts first.
        if (previousCompare != 0) return@Comparator previousCompare
        first.id.compareTo(second.id)
    }
