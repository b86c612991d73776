package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Kochbuch

class CookbookGridContentType(
    private val contentType: (Kochbuch) -> Any?,
    private val items: List<Kochbuch>
) : (Int) -> Any? {
    /**
     * A null content type is allowed; items with equal types can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
