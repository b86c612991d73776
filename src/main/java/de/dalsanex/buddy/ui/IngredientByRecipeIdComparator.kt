/*
 * Orders ingredients by ascending rezeptId, treating equal recipe ids as ties.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezeptzutat

class IngredientByRecipeIdComparator : Comparator<Rezeptzutat> {
    override fun compare(a: Rezeptzutat, b: Rezeptzutat): Int = compareValues(a.rezeptId, b.rezeptId)
}
