/*
 * Room loads a Produkt with every Ladenpreis whose produktId matches its id, each as a
 * LadenpreisMitVerlauf.
 */
package de.dalsanex.buddy.data

import androidx.room.Embedded
import androidx.room.Relation

data class ProduktMitPreisen(
    @Embedded val produkt: Produkt,
    @Relation(
        entity = Ladenpreis::class,
        parentColumn = "id",
        entityColumn = "produktId"
    )
    val ladenpreise: List<LadenpreisMitVerlauf>
)
