package de.dalsanex.buddy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Eine Einkaufsliste; beendetAm bleibt null, bis der Einkauf abgeschlossen ist. */
@Entity(tableName = "einkaufslisten")
data class Einkaufsliste(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val status: EinkaufslisteStatus,
    val erstelltAm: Long = System.currentTimeMillis(),
    val beendetAm: Long? = null
)
