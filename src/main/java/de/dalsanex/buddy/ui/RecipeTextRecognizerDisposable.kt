/*
 * Closes the ML Kit text recognizer when the owning DisposableEffect leaves composition or
 * restarts.
 */
package de.dalsanex.buddy.ui

import androidx.compose.runtime.DisposableEffectResult

import com.google.mlkit.vision.text.TextRecognizer

private class RecipeTextRecognizerDisposable(
    private val recipeTextRecognizer: TextRecognizer,
) : DisposableEffectResult {
    override fun dispose() {
        recipeTextRecognizer.close()
    }
}
