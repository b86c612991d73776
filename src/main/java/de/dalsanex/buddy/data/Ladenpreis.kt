/*
 * Room entity tying a shop name to a product, one row per shop whose prices for that product are
 * tracked.
 */
package de.dalsanex.buddy.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Ein Laden, für den Preise eines Produkts erfasst werden. */
@Entity(
    tableName = "ladenpreise",
    foreignKeys = [
        ForeignKey(
            entity = Produkt::class,
            parentColumns = ["id"],
            childColumns = ["produktId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("produktId")]
)
/**
 * Deleting the parent Produkt also deletes its shop rows, and produktId is indexed for lookups by
 * product.
 */
data class Ladenpreis(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val produktId: Long,
    val ladenName: String
)
