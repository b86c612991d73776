/*
 * Each invoke forwards the EinkaufspositionsZusammenfassung list and both callbacks, the
 * no-argument one and the String one, to einkaufspositionenZusammenfassungenSpeichern on
 * viewModel.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.EinkaufspositionsZusammenfassung

import kotlin.reflect.KFunction3

private class EinkaufspositionenZusammenfassungenSpeichernFunction(
    viewModel: MainViewModel,
) : KFunction3<List<EinkaufspositionsZusammenfassung>, () -> Unit, (String) -> Unit, Unit> by
viewModel::einkaufspositionenZusammenfassungenSpeichern
