package de.dalsanex.buddy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Ein Kochbuch mit Titel, Autor und optionalem Cover. */
@Entity(tableName = "kochbuecher")
data class Kochbuch(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val titel: String,
    val autor: String,
    val coverPfad: String = "",
    val erstelltAm: Long = System.currentTimeMillis()
)
