/*
 * Holds a decimal price together with the label of its unit.
 */
package de.dalsanex.buddy.data

import java.math.BigDecimal

data class StandardUnitPrice(
    val value: BigDecimal,
    val unitLabel: String,
)
