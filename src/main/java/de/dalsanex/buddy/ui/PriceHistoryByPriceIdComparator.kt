/*
 * Orders store price histories by the id of their ladenpreis, ascending.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.LadenpreisMitVerlauf

class PriceHistoryByPriceIdComparator : Comparator<LadenpreisMitVerlauf> {
    override fun compare(a: LadenpreisMitVerlauf, b: LadenpreisMitVerlauf): Int = compareValues(a.ladenpreis.id, b.ladenpreis.id)
}
