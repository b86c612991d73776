package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction3

/**
 * Forwards both strings and the callback to einkaufspositionHinzufuegen on invoke.
 */
private class EinkaufspositionHinzufuegenFunction(invoke: MainViewModel) :
    KFunction3<String, String, () -> Unit, Unit> by invoke::einkaufspositionHinzufuegen
