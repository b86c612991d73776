/*
 * Compares shopping positions only by einkaufslisteId, so positions of one list compare equal.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Einkaufsposition

private val EinkaufspositionListIdComparator = Comparator<Einkaufsposition> { first, second ->
    first.einkaufslisteId.compareTo(second.einkaufslisteId)
}
