/*
 * Room pairs a list row with all Einkaufsposition rows whose einkaufslisteId equals its id.
 */
package de.dalsanex.buddy.data

import androidx.room.Embedded
import androidx.room.Relation

data class EinkaufslisteMitPositionen(
    @Embedded
    val einkaufsliste: Einkaufsliste,
    @Relation(
        parentColumn = "id",
        entityColumn = "einkaufslisteId",
    )
    val positionen: List<Einkaufsposition>,
) {
    /**
     * Recomputed on each access; equal reihenfolge values are ordered by ascending id.
     */
    val sortiertePositionen: List<Einkaufsposition>
        get() = positionen.sortedWith(
            compareBy<Einkaufsposition> { it.reihenfolge }
                .thenBy { it.id },
        )
}
