/*
 * Turns a picked Uri into a local file and switches the shared Compose state to the crop screen,
 * or shows a toast if copying throws.
 */
package de.dalsanex.buddy.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies the picked photo off the main thread, then opens the crop screen for it.
private suspend fun handlePickedPhoto(
    context: Context,
    uri: Uri,
    cropPhotoPath: MutableState<String?>,
    pendingCropTarget: MutableState<String?>,
    cropTarget: MutableState<String?>,
    cropSourceFromCamera: MutableState<Boolean>,
    screen: MutableState<String>,
) {
    runCatching {
        // The copy runs on the IO dispatcher, and the state writes below run back in the caller's
        // context.
        withContext(Dispatchers.IO) {
            copySelectedPhotoToAppStorage(context, uri)
        }
    }.onSuccess { photoFile ->
        cropPhotoPath.value = photoFile.absolutePath
        // The pending target becomes the active one only after the copy succeeds.
        cropTarget.value = pendingCropTarget.value
        cropSourceFromCamera.value = true
        screen.value = "crop"
    }.onFailure {
        Toast.makeText(context, "Das ausgewählte Foto konnte nicht geöffnet werden.", Toast.LENGTH_LONG).show()
    }
}
