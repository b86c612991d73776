/*
 * Holds one planned recipe with its ingredients and marks whether this occurrence is its second
 * day.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.RezeptMitZutaten
import de.dalsanex.buddy.data.Rezeptplanung

private data class UpcomingRecipeOccurrence(
    val planning: Rezeptplanung,
    val recipe: RezeptMitZutaten,
    val isSecondDay: Boolean
)
