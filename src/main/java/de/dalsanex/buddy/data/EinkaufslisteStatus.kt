/*
 * Three named states with ordinals 0 to 2 in declaration order.
 */
package de.dalsanex.buddy.data

enum class EinkaufslisteStatus {
    BEARBEITUNG,
    EINKAUF,
    ABGESCHLOSSEN,
}
