/*
 * Origin kinds for an item; MANUELL is Einkaufsposition's default herkunft.
 */
package de.dalsanex.buddy.data

enum class EinkaufspositionHerkunft {
    MANUELL,
    VORMERKUNG,
    PRODUKT,
    REZEPT,
}
