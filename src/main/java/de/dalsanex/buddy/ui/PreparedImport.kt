/*
 * Bundles everything read for one import into a single value: one list per record type, from
 * Kategorie and Produkt through Rezept to FreierKalendereintrag, plus the isSelectionExport flag
 * and a set of File objects in createdFiles.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Einkaufsliste
import de.dalsanex.buddy.data.Einkaufsposition
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FreierKalendereintrag
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.Ladenpreis
import de.dalsanex.buddy.data.Preiseintrag
import de.dalsanex.buddy.data.Produkt
import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.Rezeptplanung
import de.dalsanex.buddy.data.Rezeptzutat
import de.dalsanex.buddy.data.Vormerkung
import java.io.File

/**
 * Being a data class, it compares by content and offers copy(), so one list can be swapped without
 * rebuilding the others.
 */
data class PreparedImport(
    val isSelectionExport: Boolean,
    val kategorien: List<Kategorie>,
    val produkte: List<Produkt>,
    val ladenpreise: List<Ladenpreis>,
    val preiseintraege: List<Preiseintrag>,
    val einkaufslisten: List<Einkaufsliste>,
    val einkaufspositionen: List<Einkaufsposition>,
    val vormerkungen: List<Vormerkung>,
    val kochbuecher: List<Kochbuch>,
    val foodblogs: List<Foodblog>,
    val rezepte: List<Rezept>,
    val rezeptzutaten: List<Rezeptzutat>,
    val rezeptplanungen: List<Rezeptplanung>,
    val freieKalendereintraege: List<FreierKalendereintrag>,
    val createdFiles: Set<File>,
)
