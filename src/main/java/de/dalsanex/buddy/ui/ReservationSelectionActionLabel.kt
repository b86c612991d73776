package de.dalsanex.buddy.ui

/**
 * Stateless singleton, so the label function can be passed around as a value.
 */
private object ReservationSelectionActionLabel : (Int) -> String {
    override fun invoke(count: Int): String = reservationSelectionActionLabel(count)
}

/** Label of the button that takes the selected reservations onto the shopping list. */
internal fun reservationSelectionActionLabel(count: Int): String = when (count) {
    0 -> "Vormerkungen auswählen"
    1 -> "1 Vormerkung übernehmen"
    else -> "$count Vormerkungen übernehmen"
}
