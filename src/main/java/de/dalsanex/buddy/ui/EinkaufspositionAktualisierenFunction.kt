package de.dalsanex.buddy.ui

import kotlin.reflect.KFunction3

/**
 * Forwards the Long and both strings to einkaufspositionAktualisieren on invoke.
 */
private class EinkaufspositionAktualisierenFunction(invoke: MainViewModel) :
    KFunction3<Long, String, String, Unit> by invoke::einkaufspositionAktualisieren
