/*
 * Room loads a shop row together with every Preiseintrag whose ladenpreisId equals its id.
 */
package de.dalsanex.buddy.data

import androidx.room.Embedded
import androidx.room.Relation

data class LadenpreisMitVerlauf(
    @Embedded val ladenpreis: Ladenpreis,

    @Relation(
        parentColumn = "id",
        entityColumn = "ladenpreisId"
    )
    val preiseintraege: List<Preiseintrag>
) {
    /**
     * Newest first by datum, ties broken by later erfasstAm; sorted again on every access.
     */
    val verlauf: List<Preiseintrag>
        get() = preiseintraege.sortedWith(
            compareByDescending<Preiseintrag> { it.datum }
                .thenByDescending { it.erfasstAm }
        )

    /**
     * Null when the shop has no price entries.
     */
    val aktuellerPreis: Preiseintrag?
        get() = verlauf.firstOrNull()
}
