/*
 * Room entity for one row of the rezeptkatalog table, linked to a Kochbuch and a Foodblog through
 * the nullable kochbuchId and foodblogId.
 */
package de.dalsanex.buddy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key on insert; erstelltAm is set when the object is built, not
 * when it is saved.
 */
@Entity(tableName = "rezeptkatalog")
data class Rezept(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val personen: Int,
    val fotoPfad: String = "",
    val zubereitung: String = "",
    val urteil: Urteil? = null,
    val quelle: RezeptQuelle = RezeptQuelle.EIGENES_REZEPT,
    val kochbuchId: Long? = null,
    val buchSeite: String = "",
    val notiz: String = "",
    val foodblogId: Long? = null,
    val originalUrl: String = "",
    val rezeptMengeText: String = "",
    val rezeptMengeWert: Int? = null,
    val rezeptMengeEinheit: String = "",
    val erstelltAm: Long = System.currentTimeMillis()
)
