/*
 * Selection-export cleanup uses the same BackupTransfer call as the failure path.
 */
package de.dalsanex.buddy.ui

fun importSelectionCleanup(preparedImport: PreparedImport) {
    BackupTransfer.removeImportedFiles(preparedImport)
}
