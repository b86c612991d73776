package de.dalsanex.buddy.ui

/**
 * Ein auswählbares Element des Exports (Foto/Gericht).
 */
data class ExportSelectionItem(
    val id: Long,
    val title: String,
    val subtitle: String,
    val photoPath: String,
    val isRecipe: Boolean,
)
