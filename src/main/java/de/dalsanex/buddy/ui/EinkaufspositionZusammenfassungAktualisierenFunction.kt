/*
 * Each invoke forwards its Long and both strings to einkaufspositionZusammenfassungAktualisieren
 * on viewModel.
 */
package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction3

private class EinkaufspositionZusammenfassungAktualisierenFunction(
    viewModel: MainViewModel,
) : KFunction3<Long, String, String, Unit> by viewModel::einkaufspositionZusammenfassungAktualisieren
