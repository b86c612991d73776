/*
 * Keyed ingredient row of menge and bezeichnung text, Serializable so Java serialization can write
 * it.
 */
package de.dalsanex.buddy.ui

import java.io.Serializable

private data class RecipeIngredientDraft(
    val key: Long,
    val menge: String,
    val bezeichnung: String,
) : Serializable
