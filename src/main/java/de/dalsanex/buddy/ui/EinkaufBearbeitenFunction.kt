/*
 * Wraps einkaufBearbeiten on viewModel as a bound, zero-argument function object.
 */
package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction0

private class EinkaufBearbeitenFunction(viewModel: MainViewModel) :
    KFunction0<Unit> by viewModel::einkaufBearbeiten
