/*
 * Converts any value to text via toString() and passes it to BackupTransfer.csvCell.
 */
package de.dalsanex.buddy.ui

private val FoodblogCsvCell = { value: Any ->
    BackupTransfer.csvCell(value.toString())
}
