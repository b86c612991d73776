package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction0

/**
 * Every call forwards to invitationShared on the view model passed as invoke.
 */
private class InvitationSharedFunction(invoke: MainViewModel) :
    KFunction0<Unit> by invoke::invitationShared
