/*
 * Pairs a term's display and normalized text with two priorities, frequency and last-use time.
 */
package de.dalsanex.buddy.ui

internal data class RankedShoppingTerm(
    val displayTerm: String,
    val normalizedTerm: String,
    val sourcePriority: Int,
    val matchPriority: Int,
    val frequency: Int,
    val lastUsedAt: Long,
)
