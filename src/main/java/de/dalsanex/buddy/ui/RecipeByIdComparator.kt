/*
 * Orders recipes by ascending id, the order createJson writes them in.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezept

class RecipeByIdComparator : Comparator<Rezept> {
    override fun compare(a: Rezept, b: Rezept): Int = compareValues(a.id, b.id)
}
