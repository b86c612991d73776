package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Kochbuch

class CookbookGridKey(
    private val key: (Kochbuch) -> Any,
    private val items: List<Kochbuch>
) : (Int) -> Any {
    /**
     * Compose needs these keys to be unique across items; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
