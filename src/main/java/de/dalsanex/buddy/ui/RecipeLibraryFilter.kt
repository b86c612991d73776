/*
 * Three fixed filter values; their declaration order sets each constant's ordinal.
 */
package de.dalsanex.buddy.ui

enum class RecipeLibraryFilter {
    OWN,
    COOKBOOK,
    FOODBLOG,
}
