/*
 * Each invoke passes the Long list and the Boolean to einkaufspositionenGekauftSetzen on
 * viewModel.
 */
package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction2

private class EinkaufspositionenGekauftSetzenFunction(viewModel: MainViewModel) :
    KFunction2<List<Long>, Boolean, Unit> by viewModel::einkaufspositionenGekauftSetzen
