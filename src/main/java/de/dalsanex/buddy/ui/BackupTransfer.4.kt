package de.dalsanex.buddy.ui

import android.content.Context
import java.io.File

// Holds the members that remove files left over from an import and delete product
// photos that are no longer kept.
object BackupTransfer {

    fun removeImportedFiles(preparedImport: PreparedImport) {
        preparedImport.createdFiles.forEach { file -> runCatching { file.delete() } }
    }

    fun removeOldPhotos(context: Context, keepFiles: Set<File>) {
        // Canonical paths let differently written paths to the same photo match.
        val keep = keepFiles.mapNotNull { file -> runCatching { file.canonicalPath }.getOrNull() }.toSet()
        // A missing folder means nothing happens; an entry whose path can't be resolved is kept,
        // not deleted.
        File(context.filesDir, "product_photos").listFiles()
            ?.filter { file ->
                runCatching { file.canonicalPath !in keep }.getOrDefault(false)
            }
            ?.forEach { file -> runCatching { file.deleteRecursively() } }
    }
}
