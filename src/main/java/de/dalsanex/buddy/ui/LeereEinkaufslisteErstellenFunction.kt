package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction0

/**
 * Takes no arguments; each call runs leereEinkaufslisteErstellen on invoke.
 */
private class LeereEinkaufslisteErstellenFunction(invoke: MainViewModel) :
    KFunction0<Unit> by invoke::leereEinkaufslisteErstellen
