package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Foodblog

class FoodblogGridKey(
    private val key: (Foodblog) -> Any,
    private val items: List<Foodblog>
) : (Int) -> Any {
    /**
     * Compose needs these keys to be unique across items; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
