/*
 * Empties filesDir/product_photos but keeps the folder itself; a missing folder, or any entry that
 * fails to delete, is silently skipped.
 */
package de.dalsanex.buddy.ui

import java.io.File

internal fun alleDatenLoeschen(
    model: MainViewModel
) {
    File(model.app.filesDir, "product_photos")
        .listFiles()
        ?.forEach { runCatching { it.deleteRecursively() } }
}
