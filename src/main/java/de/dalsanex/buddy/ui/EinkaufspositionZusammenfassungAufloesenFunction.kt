package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction1

/**
 * Forwards the single Long to einkaufspositionZusammenfassungAufloesen on viewModel.
 */
private class EinkaufspositionZusammenfassungAufloesenFunction(
    viewModel: MainViewModel,
) : KFunction1<Long, Unit> by viewModel::einkaufspositionZusammenfassungAufloesen
