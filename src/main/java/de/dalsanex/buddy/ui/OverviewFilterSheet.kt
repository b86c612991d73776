/*
 * Lists three filter sheet kinds: rating, store and category, visible only in this file.
 */
package de.dalsanex.buddy.ui

private enum class OverviewFilterSheet {
    RATING,
    STORE,
    CATEGORY
}
