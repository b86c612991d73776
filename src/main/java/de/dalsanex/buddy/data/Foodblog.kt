package de.dalsanex.buddy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Ein gespeicherter Foodblog, inklusive optionaler Beschreibung und ausgewähltem Bild. */
@Entity(tableName = "foodblogs")
data class Foodblog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val url: String,
    val beschreibung: String = "",
    val bildPfad: String = "",
    val erstelltAm: Long = System.currentTimeMillis()
)
