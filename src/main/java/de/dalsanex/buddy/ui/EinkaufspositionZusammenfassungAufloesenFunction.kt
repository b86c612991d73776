package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction1

/**
 * Forwards the single Long to einkaufspositionZusammenfassungAufloesen on invoke.
 */
private class EinkaufspositionZusammenfassungAufloesenFunction(
    invoke: MainViewModel,
) : KFunction1<Long, Unit> by invoke::einkaufspositionZusammenfassungAufloesen
