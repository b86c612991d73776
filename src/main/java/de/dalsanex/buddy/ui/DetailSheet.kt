package de.dalsanex.buddy.ui

/** Geöffnetes Detail-Sheet: Bestandsladen oder neuer Laden. */
sealed interface DetailSheet {
    /**
     * An existing store is addressed by its ladenpreisId; NewStore carries no id.
     */
    data class Store(val ladenpreisId: Long) : DetailSheet
    data object NewStore : DetailSheet
}
