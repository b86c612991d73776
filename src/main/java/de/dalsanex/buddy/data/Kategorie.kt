package de.dalsanex.buddy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Eine Produktkategorie; der Name ist der Schlüssel und wird ohne Groß-/Kleinschreibung verglichen. */
@Entity(tableName = "kategorien")
data class Kategorie(
    @PrimaryKey val name: String
)
