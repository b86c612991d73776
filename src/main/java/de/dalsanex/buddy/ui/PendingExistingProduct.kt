/*
 * Pairs a product id with its name; being private, it is visible only within this file.
 */
package de.dalsanex.buddy.ui

private data class PendingExistingProduct(
    val produktId: Long,
    val name: String
)
