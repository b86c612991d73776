/*
 * Marks where a recipe is dropped for planning: onto a day, or between days, both keyed by
 * epochDay.
 */
package de.dalsanex.buddy.ui

sealed interface RecipePlanningDropTarget {
    val epochDay: Long
    data class BetweenDays(override val epochDay: Long) : RecipePlanningDropTarget
    data class Day(override val epochDay: Long) : RecipePlanningDropTarget
}
