package de.dalsanex.buddy.ui

/**
 * Stateless singleton, so the label function can be passed around as a value.
 */
private object ReservationSelectionActionLabel : (Int) -> String {
    override fun invoke(count: Int): String = reservationSelectionActionLabel(count)
}
