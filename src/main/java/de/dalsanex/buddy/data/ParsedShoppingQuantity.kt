/*
 * Holds a numeric shopping quantity with its unit family and display unit.
 */
package de.dalsanex.buddy.data

import java.math.BigDecimal

internal data class ParsedShoppingQuantity(
    val value: BigDecimal,
    val family: String,
    val displayUnit: String,
)
