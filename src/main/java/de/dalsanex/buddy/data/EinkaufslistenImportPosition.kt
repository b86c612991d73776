/*
 * Holds menge and bezeichnung as free text; not a Room table.
 */
package de.dalsanex.buddy.data

data class EinkaufslistenImportPosition(
    val menge: String,
    val bezeichnung: String,
)
