/*
 * Extension that hands this prepared import to BackupTransfer.removeImportedFiles.
 */
package de.dalsanex.buddy.ui

internal fun PreparedImport.removeFiles() {
    BackupTransfer.removeImportedFiles(this)
}
