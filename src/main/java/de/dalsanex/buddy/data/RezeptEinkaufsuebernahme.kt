/*
 * Pairs a Rezept with a list of Rezeptzutat so they travel together.
 */
package de.dalsanex.buddy.data

data class RezeptEinkaufsuebernahme(
    val rezept: Rezept,
    val zutaten: List<Rezeptzutat>
)
