/*
 * Saves the current crop off the calling thread and reports the outcome back through callbacks and
 * shared state. run() calls saveCrop on Dispatchers.IO with the captured bitmap, viewport size,
 * zoom, offset and aspect ratio, inside runCatching so that a thrown exception becomes a failed
 * result. On success, onCropped gets the saved file's absolute path. On failure, isSaving is set
 * back to false and errorMessage gets the German error text.
 */
package de.dalsanex.buddy.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class CropSaveRequest(
    private val context: Context,
    private val photoPath: String,
    private val source: Bitmap,
    private val cropViewport: IntSize,
    private val cropZoom: Float,
    private val cropOffset: Offset,
    private val cropAspectRatio: Float,
    private val onCropped: (String) -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) {
    suspend fun run() {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                saveCrop(
                    context = context,
                    sourcePath = photoPath,
                    bitmap = source,
                    viewportSize = cropViewport,
                    zoom = cropZoom,
                    offset = cropOffset,
                    cropAspectRatio = cropAspectRatio,
                )
            }
        }
        // On success isSaving is left unchanged here; only the failure branch clears it.
        result.onSuccess { file -> onCropped(file.absolutePath) }
        result.onFailure {
            isSaving.value = false
            errorMessage.value = "Der Bildausschnitt konnte nicht gespeichert werden."
        }
    }
}
