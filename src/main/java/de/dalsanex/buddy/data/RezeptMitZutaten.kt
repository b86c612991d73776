/*
 * Room result that loads a Rezept together with its Kochbuch, its Foodblog and its Rezeptzutat
 * rows through the id columns.
 */
package de.dalsanex.buddy.data

import androidx.room.Embedded
import androidx.room.Relation

data class RezeptMitZutaten(
    @Embedded val rezept: Rezept,
    @Relation(parentColumn = "kochbuchId", entityColumn = "id")
    val kochbuch: Kochbuch?,
    @Relation(parentColumn = "id", entityColumn = "rezeptId")
    val zutaten: List<Rezeptzutat>,
    @Relation(parentColumn = "foodblogId", entityColumn = "id")
    val foodblog: Foodblog? = null
) {
    /**
     * Sorted again on each access: by reihenfolge, with id breaking ties.
     */
    val sortierteZutaten: List<Rezeptzutat>
        get() = zutaten.sortedWith(
            compareBy<Rezeptzutat> { it.reihenfolge }.thenBy { it.id }
        )
}
