/*
 * Quantity units, each carrying the short text used as its label.
 */
package de.dalsanex.buddy.data

enum class Mengeneinheit(val label: String) {
    G("g"),
    KG("kg"),
    ML("ml"),
    L("l"),
    STUECK("Stück");
}
