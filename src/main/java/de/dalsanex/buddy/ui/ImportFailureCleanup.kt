/*
 * Failure cleanup passes the prepared import to BackupTransfer.removeImportedFiles.
 */
package de.dalsanex.buddy.ui

fun importFailureCleanup(preparedImport: PreparedImport) {
    BackupTransfer.removeImportedFiles(preparedImport)
}
