/*
 * Pairs a target string with an OpenFactsProduct; being private, it is visible only within this
 * file.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.OpenFactsProduct

private data class PendingScanData(
    val target: String,
    val product: OpenFactsProduct
)
