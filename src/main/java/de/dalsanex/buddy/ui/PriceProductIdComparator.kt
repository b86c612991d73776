/*
 * Sorts ProduktMitPreisen entries by ascending produkt.id, with no further tie-breaking.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.ProduktMitPreisen

private val PriceProductIdComparator = compareBy<ProduktMitPreisen> { it.produkt.id }
