package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction0

/**
 * The reference is bound at construction, so calls always reach this invoke.
 */
private class EinkaufStartenFunction(invoke: MainViewModel) :
    KFunction0<Unit> by invoke::einkaufStarten
