/*
 * Orders products with prices by the id of their nested produkt, ascending.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.ProduktMitPreisen

private val PriceHistoryCsvProductIdComparator = compareBy<ProduktMitPreisen> { it.produkt.id }
