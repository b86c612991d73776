package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction0

/**
 * Takes no arguments; each call runs leereEinkaufslisteErstellen on viewModel.
 */
private class LeereEinkaufslisteErstellenFunction(viewModel: MainViewModel) :
    KFunction0<Unit> by viewModel::leereEinkaufslisteErstellen
