/*
 * Sorts LadenpreisMitVerlauf items ascending by the id of their nested ladenpreis.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.LadenpreisMitVerlauf

private val PriceHistoryLadenpreisIdComparator = compareBy<LadenpreisMitVerlauf> { it.ladenpreis.id }
