package de.dalsanex.buddy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Ein Kalendereintrag mit Titel für einen geplanten Tag. */
@Entity(tableName = "kalender_freie_eintraege")
data class FreierKalendereintrag(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val titel: String,
    val geplanterTag: Long,
    val erstelltAm: Long = System.currentTimeMillis()
)
