/*
 * Bundles three integer counts into one immutable value with generated equality and copy.
 */
package de.dalsanex.buddy.data

data class RezeptplanEinkaufsuebernahmeErgebnis(
    val hinzugefuegteZutaten: Int,
    val uebersprungeneZutaten: Int,
    val uebernommeneVormerkungen: Int
)
