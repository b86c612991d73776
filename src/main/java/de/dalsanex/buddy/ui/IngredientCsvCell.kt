/*
 * Quotes any value's string form as a CSV cell via BackupTransfer.csvCell.
 */
package de.dalsanex.buddy.ui

private object IngredientCsvCell : (Any) -> CharSequence {
    override operator fun invoke(value: Any): CharSequence = BackupTransfer.csvCell(value.toString())
}
