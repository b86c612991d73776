/*
 * Turns any value into its toString() text for BackupTransfer.csvCell.
 */
package de.dalsanex.buddy.ui

private val FreeCalendarEntryCsvCell = { value: Any ->
    BackupTransfer.csvCell(value.toString())
}
