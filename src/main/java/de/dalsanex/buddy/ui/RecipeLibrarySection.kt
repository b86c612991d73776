/*
 * Enumerates the three library sections: recipes, cookbooks, food blogs.
 */
package de.dalsanex.buddy.ui

enum class RecipeLibrarySection {
    RECIPES,
    COOKBOOKS,
    FOODBLOGS
}
