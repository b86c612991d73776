/*
 * Converts any value to its toString() text and hands it to BackupTransfer.csvCell.
 */
package de.dalsanex.buddy.ui

private val CookbookCsvCell = { value: Any ->
    BackupTransfer.csvCell(value.toString())
}
