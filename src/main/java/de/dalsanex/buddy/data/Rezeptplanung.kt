/*
 * Ties a rezeptId to a person count; erstelltAm defaults to the epoch milliseconds at each
 * construction.
 */
package de.dalsanex.buddy.data

data class Rezeptplanung(
    val id: Long = 0,
    val rezeptId: Long,
    val personen: Int,
    val tage: Int = 1,
    val geplanterTag: Long? = null,
    val erstelltAm: Long = System.currentTimeMillis()
)
