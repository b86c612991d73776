package de.dalsanex.buddy.ui

// Default key provider: items are keyed by their position
object FoodblogGridNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument; any item, including null, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
