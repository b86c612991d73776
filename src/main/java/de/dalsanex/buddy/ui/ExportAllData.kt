/*
 * Hands every list of app data, with the app context and a destination Uri, unchanged to
 * BackupTransfer.export. Each list is passed under the same name, with no filtering or conversion.
 */
package de.dalsanex.buddy.ui

import android.net.Uri

import de.dalsanex.buddy.data.Einkaufsliste
import de.dalsanex.buddy.data.Einkaufsposition
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FreierKalendereintrag
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.ProduktMitPreisen
import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.Rezeptplanung
import de.dalsanex.buddy.data.Rezeptzutat
import de.dalsanex.buddy.data.Vormerkung

internal fun exportAllData(
    model: MainViewModel,
    destination: Uri,
    items: List<ProduktMitPreisen>,
    kategorien: List<Kategorie>,
    einkaufslisten: List<Einkaufsliste>,
    einkaufspositionen: List<Einkaufsposition>,
    vormerkungen: List<Vormerkung>,
    kochbuecher: List<Kochbuch>,
    rezepte: List<Rezept>,
    rezeptzutaten: List<Rezeptzutat>,
    rezeptplanungen: List<Rezeptplanung>,
    freieKalendereintraege: List<FreierKalendereintrag>,
    foodblogs: List<Foodblog>
) {
    // This call is not suspending, so it runs synchronously on the caller's thread. Any exception
    // from export reaches the caller, since nothing here catches it.
    BackupTransfer.export(
        context = model.app,
        destination = destination,
        items = items,
        kategorien = kategorien,
        einkaufslisten = einkaufslisten,
        einkaufspositionen = einkaufspositionen,
        vormerkungen = vormerkungen,
        kochbuecher = kochbuecher,
        rezepte = rezepte,
        rezeptzutaten = rezeptzutaten,
        rezeptplanungen = rezeptplanungen,
        freieKalendereintraege = freieKalendereintraege,
        foodblogs = foodblogs
    )
}
