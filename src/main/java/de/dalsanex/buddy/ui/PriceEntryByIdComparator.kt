/*
 * Orders price entries by ascending id; equal ids compare as equal.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Preiseintrag

class PriceEntryByIdComparator : Comparator<Preiseintrag> {
    override fun compare(a: Preiseintrag, b: Preiseintrag): Int = compareValues(a.id, b.id)
}
