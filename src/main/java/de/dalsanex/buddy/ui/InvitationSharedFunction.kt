package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction0

/**
 * Every call forwards to invitationShared on the given view model.
 */
private class InvitationSharedFunction(viewModel: MainViewModel) :
    KFunction0<Unit> by viewModel::invitationShared
