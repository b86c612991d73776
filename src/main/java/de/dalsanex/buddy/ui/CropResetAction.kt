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
