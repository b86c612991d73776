/*
 * Manages photo files on disk. A displayed, cropped photo can remember the image it was cut from
 * in a sidecar text file named after it plus ".source". rememberOriginalPhoto writes that sidecar,
 * originalPhotoPath follows it back, and deletePhotoFiles uses it to remove a photo, its sidecar
 * and its original unless a path is listed to keep. copySelectedPhotoToAppStorage copies a picked
 * image into the app's product_photos folder.
 */
package de.dalsanex.buddy.ui

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

private const val SOURCE_PATH_SUFFIX = ".source"

@Throws(IOException::class)
fun rememberOriginalPhoto(croppedPath: String, sourcePath: String) {
    // The source is resolved first, so cropping a crop links back to the first original: cropping
    // b.jpg, whose sidecar names orig.jpg, writes orig.jpg rather than b.jpg.
    val originalPath = originalPhotoPath(sourcePath)
    // No sidecar is written for blank paths or when the crop is the original itself.
    if (croppedPath.isNotBlank() && originalPath.isNotBlank() && croppedPath != originalPath) {
        File("$croppedPath$SOURCE_PATH_SUFFIX").writeText(originalPath)
    }
}

// Follows the recorded original only if it exists next to the displayed photo.
fun originalPhotoPath(displayPath: String): String {
    if (displayPath.isBlank()) return displayPath
    val display = File(displayPath)
    val sourceField = File("$displayPath$SOURCE_PATH_SUFFIX")
    // A missing, unreadable or blank sidecar counts as having no original.
    val sourcePath = runCatching { sourceField.readText().trim() }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
    if (sourcePath != null) {
        val source = File(sourcePath)
        // The directories are compared after canonicalisation. Any error counts as a different
        // directory, and then displayPath is returned.
        val samePhotoDirectory = runCatching {
            source.parentFile?.canonicalFile == display.parentFile?.canonicalFile
        }.getOrDefault(false)
        return if (source.exists() && samePhotoDirectory) source.absolutePath else displayPath
    }
    return displayPath
}

fun deletePhotoFiles(
    displayPath: String,
    keepOriginalPath: String? = null,
    additionalKeepOriginalPath: String? = null,
) {
    if (displayPath.isBlank()) return
    val display = File(displayPath)
    val originalPath = originalPhotoPath(displayPath)
    val original = File(originalPath)
    val keepOriginalPaths = listOfNotNull(keepOriginalPath, additionalKeepOriginalPath)
        .filter { it.isNotBlank() }
        .map { File(it).absolutePath }
        .toSet()

    // Each delete is wrapped in runCatching, and File.delete reports failure by returning false,
    // so cleanup carries on past missing files.
    if (display.absolutePath !in keepOriginalPaths) runCatching { display.delete() }
    runCatching { File("$displayPath$SOURCE_PATH_SUFFIX").delete() }
    // The original and its own sidecar are deleted only when the original is a separate file that
    // is not in the kept set.
    if (original.absolutePath != display.absolutePath &&
        original.absolutePath !in keepOriginalPaths) {
        runCatching { original.delete() }
        runCatching { File("$originalPath$SOURCE_PATH_SUFFIX").delete() }
    }
}

/** Copies a picked photo into the app's photo folder, so it can be cropped and kept there. */
@Throws(IOException::class)
fun copySelectedPhotoToAppStorage(context: Context, uri: Uri): File {
    val directory = File(context.filesDir, "product_photos").apply { mkdirs() }
    // createTempFile adds a random part to the name, so picks in the same millisecond do not
    // collide. The file always gets the .jpg suffix, whatever the source format.
    val file = File.createTempFile("product_picked_${System.currentTimeMillis()}_", ".jpg", directory)
    try {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Das Foto konnte nicht gelesen werden.")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
    } catch (error: Throwable) {
        file.delete()
        throw error
    }
    return file
}
