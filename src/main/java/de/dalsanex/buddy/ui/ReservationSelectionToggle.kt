package de.dalsanex.buddy.ui

import androidx.compose.runtime.MutableState
import de.dalsanex.buddy.data.Vormerkung

private class ReservationSelectionToggle(
    private val reservation: Vormerkung,
    private val selectedIds: MutableState<List<Long>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedIds.value =
            if (checked) {
                (selectedIds.value + reservation.id).distinct()
            } else {
                selectedIds.value - reservation.id
            }
    }
}
