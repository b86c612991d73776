/*
 * Orders products with their prices by the ascending id of the contained produkt.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.ProduktMitPreisen

class ProductByProduktIdComparator : Comparator<ProduktMitPreisen> {
    override fun compare(a: ProduktMitPreisen, b: ProduktMitPreisen): Int = compareValues(a.produkt.id, b.produkt.id)
}
