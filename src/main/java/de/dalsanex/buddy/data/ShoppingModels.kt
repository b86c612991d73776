/*
 * Trims shopping values, and for descriptions also upper-cases a lowercase first character, so "
 * eier" becomes "Eier".
 */
package de.dalsanex.buddy.data

fun normalizeShoppingQuantity(value: String): String {
    return value.trim()
}

fun normalizeShoppingDescription(value: String): String {
    val trimmed = value.trim()

    return trimmed.replaceFirstChar { character ->
        if (character.isLowerCase()) {
            character.titlecase()
        } else {
            character.toString()
        }
    }
}
