package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Foodblog

class FoodblogGridContentType(
    private val contentType: (Foodblog) -> Any?,
    private val items: List<Foodblog>
) : (Int) -> Any? {
    /**
     * A null content type is allowed; items with equal types can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
