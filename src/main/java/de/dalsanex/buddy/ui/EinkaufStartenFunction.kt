package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction0

/**
 * The reference is bound at construction, so calls always reach this view model.
 */
private class EinkaufStartenFunction(viewModel: MainViewModel) :
    KFunction0<Unit> by viewModel::einkaufStarten
