/*
 * Turns pinch and drag gestures on the crop view into updates of the shared zoom and offset
 * states. For each gesture event, the current zoom is multiplied by the gesture's zoom factor and
 * kept between 1 and 5, and the pan is added to the current offset. clampCropOffset then adjusts
 * that offset using the new zoom, the viewport size, the bitmap and the aspect ratio before the
 * handler writes all three values back.
 */
package de.dalsanex.buddy.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

private class CropTransformHandler(
    private val bitmap: Bitmap,
    private val cropAspectRatio: Float,
    private val zoom: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val viewportSize: MutableState<IntSize>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, gestureZoom, _ ->
            // Zoom stays between 1x and 5x
            val nextZoom = (zoom.floatValue * gestureZoom).coerceIn(1f, 5f)
            // The clamp uses nextZoom, not the stored zoom: zoom 4 with gestureZoom 0.2 gives 0.8,
            // coerced to 1.
            val nextOffset = clampCropOffset(
                requested = Offset(offsetX.floatValue + pan.x, offsetY.floatValue + pan.y),
                zoom = nextZoom,
                viewportSize = viewportSize.value,
                bitmap = bitmap,
                cropAspectRatio = cropAspectRatio,
            )
            zoom.floatValue = nextZoom
            offsetX.floatValue = nextOffset.x
            offsetY.floatValue = nextOffset.y
        }
    }
}
