/*
 * Trims user-entered names and notes and uppercases their first letter using German locale rules.
 * Shop, category and note values stay empty when blank, while product names fall back to a fixed
 * default.
 */
package de.dalsanex.buddy.data

import java.util.Locale

/**
 * Only lowercase characters are titlecased, and the result is a String because titlecasing can
 * yield more than one character.
 */
private fun Char.titlecaseGerman(): String = if (isLowerCase()) titlecase(Locale.GERMAN) else toString()

/** Großschreibung erster Buchstabe; für Laden, Kategorie und Notizen. */
fun normalizeLadenName(value: String): String {
    val t = value.trim()
    return if (t.isEmpty()) t else "${t[0].titlecaseGerman()}${t.substring(1)}"
}

/** Produktnamen: erster Buchstabe groß; Fallback wenn leer. */
fun normalizeProduktName(value: String): String {
    val t = value.trim()
    // Whitespace-only input such as "  " becomes "Neues Produkt", while " milch " becomes "Milch".
    if (t.isBlank()) return "Neues Produkt"
    return "${t[0].titlecaseGerman()}${t.substring(1)}"
}

fun normalizeKategorieName(value: String): String {
    val t = value.trim()
    return if (t.isEmpty()) t else "${t[0].titlecaseGerman()}${t.substring(1)}"
}

fun normalizeNotiz(value: String): String {
    val t = value.trim()
    return if (t.isEmpty()) t else "${t[0].titlecaseGerman()}${t.substring(1)}"
}
