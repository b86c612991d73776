/*
 * Room table einkaufsposition holds one row per list item. Each row belongs to an Einkaufsliste
 * through einkaufslisteId. Deleting the list deletes its rows, while deleting the linked Produkt
 * only sets produktId to null. Both foreign key columns are indexed.
 */
package de.dalsanex.buddy.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "einkaufsposition",
    foreignKeys = [
        ForeignKey(
            entity = Einkaufsliste::class,
            parentColumns = ["id"],
            childColumns = ["einkaufslisteId"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = Produkt::class,
            parentColumns = ["id"],
            childColumns = ["produktId"],
            onDelete = ForeignKey.SET_NULL,
        ),
    ],
    indices = [Index("einkaufslisteId"), Index("produktId")],
)
/**
 * An id of 0 lets Room assign the key on insert, and the defaults let a manual item be built from
 * only einkaufslisteId, menge, bezeichnung and reihenfolge.
 */
data class Einkaufsposition(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val einkaufslisteId: Long,
    val menge: String,
    val bezeichnung: String,
    val reihenfolge: Int,
    val gekauft: Boolean = false,
    val produktId: Long? = null,
    val herkunft: EinkaufspositionHerkunft = EinkaufspositionHerkunft.MANUELL,
    val herkunftId: Long? = null,
    val herkunftName: String? = null,
    val herkunftEintragId: Long? = null,
    val zusammenfassungId: Long? = null,
    val zusammenfassungName: String? = null,
    val zusammenfassungMenge: String? = null,
)
