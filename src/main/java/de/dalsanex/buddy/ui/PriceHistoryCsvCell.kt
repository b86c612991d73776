/*
 * Converts any value to text through toString() and passes it to BackupTransfer.csvCell.
 */
package de.dalsanex.buddy.ui

private val PriceHistoryCsvCell = { value: Any ->
    BackupTransfer.csvCell(value.toString())
}
