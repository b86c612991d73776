package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction3

/**
 * Forwards both strings and the callback to einkaufspositionHinzufuegen on viewModel.
 */
private class EinkaufspositionHinzufuegenFunction(viewModel: MainViewModel) :
    KFunction3<String, String, () -> Unit, Unit> by viewModel::einkaufspositionHinzufuegen
