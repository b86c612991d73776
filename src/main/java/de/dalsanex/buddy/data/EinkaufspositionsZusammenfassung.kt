/*
 * Pairs a list of Long ids with one name; no table.
 */
package de.dalsanex.buddy.data

data class EinkaufspositionsZusammenfassung(
    val ids: List<Long>,
    val name: String,
)
