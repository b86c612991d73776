/*
 * Extends a Vormerkung comparator with id to settle remaining ties.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Vormerkung

private fun Comparator<Vormerkung>.thenByVormerkungId(): Comparator<Vormerkung> = Comparator { first, second ->
    val previousCompare = compare(first, second)
    // On a receiver tie, such as equal erstelltAm, the lower id sorts first.
    if (previousCompare != 0) return@Comparator previousCompare
    first.id.compareTo(second.id)
}
