/*
 * Each invoke hands the Long list to einkaufspositionenLoeschen on viewModel.
 */
package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction1

private class EinkaufspositionenLoeschenFunction(viewModel: MainViewModel) :
    KFunction1<List<Long>, Unit> by viewModel::einkaufspositionenLoeschen
