/*
 * Does the same delegation to BackupTransfer.removeImportedFiles as removeFiles.
 */
package de.dalsanex.buddy.ui

internal fun PreparedImport.remove() {
    BackupTransfer.removeImportedFiles(this)
}
