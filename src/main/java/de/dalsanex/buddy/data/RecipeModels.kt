/*
 * Both functions trim the input and titlecase a lowercase first character, so " tomate " becomes
 * "Tomate"; blank input yields an empty string.
 */
package de.dalsanex.buddy.data

fun normalizeRecipeName(value: String): String {
    val trimmed = value.trim()
    return trimmed.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
}

fun normalizeIngredientDescription(value: String): String {
    val trimmed = value.trim()
    return trimmed.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
}
