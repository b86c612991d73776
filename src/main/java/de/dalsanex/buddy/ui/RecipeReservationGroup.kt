/*
 * Bundles a list of Vormerkung entries under a key and a title.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Vormerkung

data class RecipeReservationGroup(
    val key: String,
    val title: String,
    val reservations: List<Vormerkung>
)
