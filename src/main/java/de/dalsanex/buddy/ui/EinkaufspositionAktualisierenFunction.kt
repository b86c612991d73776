package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction3

/**
 * Forwards the Long and both strings to einkaufspositionAktualisieren on viewModel.
 */
private class EinkaufspositionAktualisierenFunction(viewModel: MainViewModel) :
    KFunction3<Long, String, String, Unit> by viewModel::einkaufspositionAktualisieren
