/*
 * Ties free-text menge and bezeichnung strings to a rezeptId, with id defaulting to 0.
 */
package de.dalsanex.buddy.data

data class Rezeptzutat(
    val id: Long = 0,
    val rezeptId: Long,
    val menge: String,
    val bezeichnung: String,
    val reihenfolge: Int
)
