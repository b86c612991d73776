/*
 * Calls BackupTransfer.removeOldPhotos with the application context, passing the files this import
 * created as keepFiles.
 */
package de.dalsanex.buddy.ui

fun importPhotoCleanup(
    model: MainViewModel,
    preparedImport: PreparedImport
) {
    BackupTransfer.removeOldPhotos(
        context = model.getApplication(),
        keepFiles = preparedImport.createdFiles
    )
}
