/*
 * Turns any value into a fully quoted CSV cell through BackupTransfer.csvCell.
 */
package de.dalsanex.buddy.ui

private object ShoppingCsvCell : (Any) -> CharSequence {
    override operator fun invoke(value: Any): CharSequence = BackupTransfer.csvCell(value.toString())
}
