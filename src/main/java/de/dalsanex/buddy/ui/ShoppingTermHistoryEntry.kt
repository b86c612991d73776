/*
 * Holds one past use of a search term and the timestamp it was used at.
 */
package de.dalsanex.buddy.ui

data class ShoppingTermHistoryEntry(
    val term: String,
    val usedAt: Long,
)
