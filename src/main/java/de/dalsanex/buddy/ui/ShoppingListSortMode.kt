/*
 * Sort orders, each carrying the German label shown to users.
 */
package de.dalsanex.buddy.ui

enum class ShoppingListSortMode(val label: String) {
    LIST_ORDER("Listenreihenfolge"),
    ALPHABETICAL("Alphabetisch A–Z")
}
