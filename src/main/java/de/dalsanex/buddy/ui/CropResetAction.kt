package de.dalsanex.buddy.ui

import androidx.compose.runtime.MutableFloatState

/**
 * A plain function value, so it can be passed directly wherever a no-argument callback is
 * expected.
 */
private class CropResetAction(
    private val zoom: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        resetCrop(zoom, offsetX, offsetY)
    }
}

/** Back to the unzoomed, centred view, as the crop screen's reset button does. */
internal fun resetCrop(zoom: MutableFloatState, offsetX: MutableFloatState, offsetY: MutableFloatState) {
    zoom.floatValue = 1f
    offsetX.floatValue = 0f
    offsetY.floatValue = 0f
}
