/*
 * Each invoke hands the Long list to vormerkungenUebernehmen on viewModel.
 */
package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction1

private class VormerkungenUebernehmenFunction(viewModel: MainViewModel) :
    KFunction1<List<Long>, Unit> by viewModel::vormerkungenUebernehmen
