/*
 * Shows a photo in a rounded black box where the user pans and pinch-zooms it under a fixed crop
 * frame, then writes the framed region to a new JPEG. Zoom and pan live in Compose state that
 * survives recreation per photo path. Each gesture, and each change of viewport, bitmap or ratio,
 * passes them through clampCropOffset so the offset stays within the image's overhang. saveCrop
 * maps the same viewport geometry back into bitmap pixels, so it and clampCropOffset must agree on
 * the fit scale and on the rectangle from cropViewportSize. loadCropBitmap supplies a downsampled,
 * upright bitmap, and the save runs on the IO dispatcher.
 */
package de.dalsanex.buddy.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the crop screen for the file at photoPath and hands the absolute path of the written JPEG
 * to onCropped. cropAspectRatio is width over height of the frame; a value of zero or below is
 * treated as 1 by cropViewportSize.
 */
@Composable
fun ProductCropScreen(
    photoPath: String,
    cropAspectRatio: Float = 1f,
    onCancel: () -> Unit,
    onCropped: (croppedPhotoPath: String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Decodes synchronously during composition, and again only when photoPath changes; null means
    // the file is missing or could not be decoded.
    val bitmap = remember(photoPath) { loadCropBitmap(photoPath) }
    // Stays IntSize.Zero until the box is first measured; Zero acts as the "not laid out" guard
    // for clamping and saving.
    var viewportSize by remember { mutableStateOf(IntSize.Zero) }
    // Scale and offsets are saveable and keyed on photoPath, so they survive recreation but
    // restart at fit and centred for a different photo. Offsets are in viewport pixels, not bitmap
    // pixels.
    var scale by rememberSaveable(photoPath) { mutableFloatStateOf(1f) }
    var offsetX by rememberSaveable(photoPath) { mutableFloatStateOf(0f) }
    var offsetY by rememberSaveable(photoPath) { mutableFloatStateOf(0f) }
    // Saving and error state use plain remember, so they are not restored after recreation.
    var isSaving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Re-clamps a restored or stale offset whenever the viewport, bitmap or ratio changes. For
    // example, after a rotation shrinks the viewport, the saved offset may exceed the new range.
    // Scale is left as it is.
    LaunchedEffect(viewportSize, bitmap, cropAspectRatio) {
        if (bitmap != null && viewportSize != IntSize.Zero) {
            val bounded = clampCropOffset(
                requested = Offset(offsetX, offsetY),
                zoom = scale,
                viewportSize = viewportSize,
                bitmap = bitmap,
                cropAspectRatio = cropAspectRatio
            )
            offsetX = bounded.x
            offsetY = bounded.y
        }
    }

    // Returns to the fitted, centred view; a zero offset always lies inside the clamp range.
    fun resetCrop() {
        scale = 1f
        offsetX = 0f
        offsetY = 0f
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(58.dp)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Closing is blocked while a save is running.
                IconButton(onClick = onCancel, enabled = !isSaving) {
                    Icon(Icons.Outlined.Close, contentDescription = "Schließen")
                }
                Text(
                    text = "Foto zuschneiden",
                    fontWeight = FontWeight.Medium,
                    fontSize = 19.sp
                )
            }
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background)
                    .navigationBarsPadding()
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                errorMessage?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center
                    )
                }
                // The bitmap, scale, offset and viewport are copied at tap time, so the coroutine
                // crops what was framed when the button was pressed, even if gestures continue
                // during the save.
                Button(
                    onClick = {
                        val currentBitmap = bitmap ?: return@Button
                        if (viewportSize != IntSize.Zero && !isSaving) {
                            // isSaving is set before launching, so the guard above ignores a
                            // second tap while the first save runs.
                            isSaving = true
                            errorMessage = null
                            val currentScale = scale
                            val currentOffset = Offset(offsetX, offsetY)
                            val currentViewportSize = viewportSize
                            // runCatching turns any exception from saveCrop into the error
                            // message. On success, isSaving is not cleared, so the button keeps
                            // its spinner after onCropped is called.
                            scope.launch {
                                runCatching {
                                    // Cropping, scaling and JPEG compression run on the IO
                                    // dispatcher, away from the main thread.
                                    withContext(Dispatchers.IO) {
                                        saveCrop(
                                            context = context,
                                            sourcePath = photoPath,
                                            bitmap = currentBitmap,
                                            viewportSize = currentViewportSize,
                                            zoom = currentScale,
                                            offset = currentOffset,
                                            cropAspectRatio = cropAspectRatio
                                        )
                                    }
                                }.onSuccess { file ->
                                    onCropped(file.absolutePath)
                                }.onFailure {
                                    // Shows the error and re-enables the button so the user can
                                    // try again.
                                    errorMessage = "Der Ausschnitt konnte nicht gespeichert werden."
                                    isSaving = false
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = bitmap != null && viewportSize != IntSize.Zero && !isSaving,
                    shape = RoundedCornerShape(18.dp)
                ) {
                    if (isSaving) {
                        CircularProgressIndicator(
                            strokeWidth = 2.5.dp,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    } else {
                        Text("Ausschnitt verwenden")
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // There is no retry here; a new photoPath is needed to decode again.
            if (bitmap == null) {
                Text(
                    text = "Das Foto konnte nicht geöffnet werden.",
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center
                )
            } else {
                // Sizing the box to the bitmap's aspect ratio makes ContentScale.Fit fill it
                // exactly at zoom 1, which is what baseScale assumes. For example, a 4000×3000
                // bitmap in a 360×270 box gives baseScale 0.09 on both axes.
                Box(
                    modifier = Modifier
                        .heightIn(max = 520.dp)
                        .aspectRatio(bitmap.width.toFloat() / bitmap.height.toFloat())
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.Black)
                        .pointerInput(bitmap, viewportSize, cropAspectRatio) {
                            // Zoom is applied first and stays between 1x and 5x, so the pan is
                            // clamped against the new scale.
                            detectTransformGestures { _, pan, gestureZoom, _ ->
                                scale = (scale * gestureZoom).coerceIn(1f, 5f)
                                // The pan is added in viewport pixels without dividing by scale,
                                // because graphicsLayer applies translation in unscaled layout
                                // pixels.
                                val bounded = clampCropOffset(
                                    requested = Offset(offsetX, offsetY) + pan,
                                    zoom = scale,
                                    viewportSize = viewportSize,
                                    bitmap = bitmap,
                                    cropAspectRatio = cropAspectRatio
                                )
                                offsetX = bounded.x
                                offsetY = bounded.y
                            }
                        }
                        .onSizeChanged { viewportSize = it },
                    contentAlignment = Alignment.TopStart
                ) {
                    // graphicsLayer scales around the centre, its default transform origin, and
                    // then translates. This is why the clamp range is symmetric about zero and why
                    // saveCrop measures from the bitmap centre.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Zuzuschneidendes Foto",
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                                translationX = offsetX
                                translationY = offsetY
                            },
                        contentScale = ContentScale.Fit
                    )

                    // The overlay sits outside the transformed layer, so the frame stays fixed
                    // while the image moves beneath it.
                    CropOverlay(
                        cropAspectRatio = cropAspectRatio,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                Text(
                    text = "Bild mit einem Finger verschieben · mit zwei Fingern zoomen",
                    modifier = Modifier.padding(top = 18.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )

                // Enabled only when the view differs from the fitted, centred default.
                TextButton(
                    onClick = ::resetCrop,
                    enabled = !isSaving && (scale != 1f || offsetX != 0f || offsetY != 0f)
                ) {
                    Text("Position zurücksetzen")
                }
            }
        }
    }
}

/**
 * Dims everything outside the centred crop rectangle and outlines the rectangle in white. Because
 * cropViewportSize makes the rectangle touch either both side edges or both top and bottom edges,
 * usually only one pair of strips is drawn. For example, a 360×270 canvas with ratio 1 gives a
 * 270×270 frame with left 45 and top 0, so only the side strips appear.
 */
@Composable
private fun CropOverlay(
    cropAspectRatio: Float,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val cropSize = cropViewportSize(size.width, size.height, cropAspectRatio)
        val left = (size.width - cropSize.first) / 2f
        val top = (size.height - cropSize.second) / 2f
        val dim = Color.Black.copy(alpha = 0.55f)

        if (top > 0f) {
            drawRect(dim, topLeft = Offset.Zero, size = Size(size.width, top))
            drawRect(
                dim,
                topLeft = Offset(0f, top + cropSize.second),
                size = Size(
                    size.width,
                    top
                )
            )
        }
        if (left > 0f) {
            // Side strips span only the frame's height, so they never overlap the top and bottom
            // strips.
            drawRect(dim, topLeft = Offset(0f, top), size = Size(left, cropSize.second))
            drawRect(
                dim,
                topLeft = Offset(left + cropSize.first, top),
                size = Size(
                    left,
                    cropSize.second
                )
            )
        }

        drawRect(
            color = Color.White,
            topLeft = Offset(left, top),
            size = Size(cropSize.first, cropSize.second),
            style = Stroke(width = 2.dp.toPx())
        )
    }
}

/**
 * Limits each axis of the offset to half the amount by which the displayed image exceeds the crop
 * frame, keeping the frame inside the image. Example: a 360×270 viewport with a 4000×3000 bitmap
 * and ratio 1 gives a 270×270 frame and baseScale 0.09. At zoom 1 the image is 360×270, so maxX is
 * 45 and maxY is 0. At zoom 2 it is 720×540, giving 225 and 135. Before measurement it returns
 * Offset.Zero.
 */
internal fun clampCropOffset(
    requested: Offset,
    zoom: Float,
    viewportSize: IntSize,
    bitmap: Bitmap,
    cropAspectRatio: Float
): Offset {
    if (viewportSize == IntSize.Zero) return Offset.Zero
    val vw = viewportSize.width.toFloat()
    val vh = viewportSize.height.toFloat()
    val cropSize = cropViewportSize(vw, vh, cropAspectRatio)
    // Reproduces the ContentScale.Fit factor; it must stay identical to the one in saveCrop.
    val baseScale = min(vw / bitmap.width, vh / bitmap.height)
    val displayedWidth = bitmap.width * baseScale * zoom
    val displayedHeight = bitmap.height * baseScale * zoom
    // The image is centred, so the overhang is split evenly between the two sides; it is floored
    // at zero if the image is smaller than the frame.
    val maxX = max((displayedWidth - cropSize.first) / 2f, 0f)
    val maxY = max((displayedHeight - cropSize.second) / 2f, 0f)
    return Offset(
        x = requested.x.coerceIn(-maxX, maxX),
        y = requested.y.coerceIn(-maxY, maxY)
    )
}

/**
 * Converts the on-screen frame into a bitmap rectangle, writes it as a JPEG under
 * filesDir/product_photos, then passes the new path and sourcePath to rememberOriginalPhoto. Any
 * failure deletes the new file and rethrows to the caller. It does blocking file I/O and expects
 * viewportSize to be non-zero.
 */
internal fun saveCrop(
    context: Context,
    sourcePath: String,
    bitmap: Bitmap,
    viewportSize: IntSize,
    zoom: Float,
    offset: Offset,
    cropAspectRatio: Float
): File {
    val vw = viewportSize.width.toFloat()
    val vh = viewportSize.height.toFloat()
    val cropSize = cropViewportSize(vw, vh, cropAspectRatio)
    val baseScale = min(vw / bitmap.width, vh / bitmap.height)
    val displayScale = baseScale * zoom
    // Frame size in bitmap pixels. Continuing the 360×270 example at zoom 2, displayScale is 0.18,
    // so 270 / 0.18 gives 1500 on each side.
    val cropWidth = (cropSize.first / displayScale).roundToInt().coerceIn(1, bitmap.width)
    val cropHeight = (cropSize.second / displayScale).roundToInt().coerceIn(1, bitmap.height)
    // A positive offset moves the image right, so the visible centre moves left in the bitmap.
    // With offset.x 90: 2000 - 90 / 0.18 = 1500, and then left = 1500 - 750 = 750.
    val centerX = bitmap.width / 2f - offset.x / displayScale
    val centerY = bitmap.height / 2f - offset.y / displayScale
    // The coercion absorbs rounding drift. cropWidth is at most bitmap.width, so the range is
    // never empty.
    val left = (centerX - cropWidth / 2f).roundToInt().coerceIn(0, bitmap.width - cropWidth)
    val top = (centerY - cropHeight / 2f).roundToInt().coerceIn(0, bitmap.height - cropHeight)

    val cropped = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight)
    // Caps the longer side at 2048 and never enlarges. A 1500-pixel crop is kept as is, while a
    // 3000-pixel crop scales by about 0.683 down to 2048.
    val outputScale = min(1f, 2048f / max(cropped.width, cropped.height))
    val outputWidth = (cropped.width * outputScale).roundToInt().coerceAtLeast(1)
    val outputHeight = (cropped.height * outputScale).roundToInt().coerceAtLeast(1)
    val output = if (cropped.width != outputWidth || cropped.height != outputHeight) {
        Bitmap.createScaledBitmap(cropped, outputWidth, outputHeight, true)
    } else {
        cropped
    }
    // The result of mkdirs is not checked; if the directory is missing, createTempFile throws.
    val directory = File(context.filesDir, "product_photos").apply { mkdirs() }
    // The timestamp prefix plus createTempFile's own unique suffix keeps names distinct within the
    // same millisecond.
    val file = File.createTempFile("product_cropped_${System.currentTimeMillis()}_", ".jpg", directory)
    try {
        // check turns a false result from compress into an IllegalStateException, so a failed
        // encode takes the same cleanup path as an I/O error.
        file.outputStream().use { stream ->
            check(output.compress(Bitmap.CompressFormat.JPEG, 92, stream))
        }
    } catch (error: Throwable) {
        // Removes the partly written file before rethrowing.
        file.delete()
        throw error
    }
    try {
        rememberOriginalPhoto(file.absolutePath, sourcePath)
    } catch (error: Throwable) {
        file.delete()
        // Removes the JPEG, plus any file at its path with ".source" appended, before rethrowing.
        File(file.absolutePath + ".source").delete()
        throw error
    }
    return file
}

/**
 * Returns the largest rectangle of the given ratio that fits the viewport, as width to height. For
 * 360×270: ratio 1 gives 270×270, and ratio 2 gives 360×180 because 360/270 ≈ 1.33 is not above 2.
 * Zero, negative or NaN ratios fall back to 1.
 */
private fun cropViewportSize(
    viewportWidth: Float,
    viewportHeight: Float,
    cropAspectRatio: Float
): Pair<Float, Float> {
    val safeRatio = cropAspectRatio.takeIf { it > 0f } ?: 1f
    return if (viewportWidth / viewportHeight > safeRatio) {
        viewportHeight * safeRatio to viewportHeight
    } else {
        viewportWidth to viewportWidth / safeRatio
    }
}

/**
 * Returns null for a blank path, a missing file, unreadable bounds or a failed decode. Otherwise
 * it returns a bitmap whose pixels are already upright.
 */
private fun loadCropBitmap(path: String): Bitmap? {
    if (path.isBlank() || !File(path).exists()) return null
    // First pass reads only the dimensions, so no pixel memory is allocated.
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val maxSide = 4096
    var sampleSize = 1
    // Doubles the sample size until the longest side, using integer division, is at most 4096. A
    // 9000-pixel side needs 4 (giving 2250), because 2 still leaves 4500.
    while (max(bounds.outWidth, bounds.outHeight) / sampleSize > maxSide) {
        sampleSize *= 2
    }
    val decoded =
        android.graphics.BitmapFactory.decodeFile(
            path,
            android.graphics.BitmapFactory.Options().apply { inSampleSize = sampleSize }
        ) ?: return null

    // A failure to read EXIF is treated as normal orientation rather than a decode failure.
    val orientation = runCatching {
        ExifInterface(path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    val matrix = Matrix()
    // Any other orientation value leaves the matrix as identity. Transpose and transverse are a
    // quarter turn followed by a horizontal mirror.
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }
    }
    // Quarter-turn cases swap width and height, so the box's aspect ratio and every later
    // calculation use the upright size. An identity matrix returns the decoded bitmap without
    // copying it.
    return if (matrix.isIdentity) decoded else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
}
