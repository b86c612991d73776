/*
 * SuMaRepository is a thin layer over CatalogDao that the rest of the app calls instead of the
 * DAO. It has three kinds of member: Flow observers that keep emitting as the DAO's data changes,
 * one-shot suspend snapshot reads, and suspend writes. Most members forward their arguments and
 * results unchanged. A few add rules before the DAO is reached: they validate the person count,
 * the day count and calendar titles, raise an error when a foodblog assignment does not touch
 * exactly one row, remove duplicate ids before deleting, and normalize product quantity and
 * barcode input. Apart from the dao reference the class keeps no state, so any atomicity or
 * ordering between writes is the DAO's.
 */
package de.dalsanex.buddy.data

import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

/**
 * Holds only the DAO reference, so instances are interchangeable as long as they share the same
 * DAO.
 */
class SuMaRepository(private val dao: CatalogDao) {
    /**
     * The emitted element is nullable, so every collector has to handle a null value as well as a
     * list with positions.
     */
    fun aktuelleEinkaufsliste(): Flow<EinkaufslisteMitPositionen?> = dao.observeAktuelleEinkaufsliste()

    fun abgeschlosseneEinkaufslisten(): Flow<List<EinkaufslisteMitPositionen>> =
        dao.observeAbgeschlosseneEinkaufslisten()

    fun vormerkungen(): Flow<List<Vormerkung>> = dao.observeVormerkungen()

    fun rezepte(): Flow<List<RezeptMitZutaten>> = dao.observeRezepte()

    fun rezeptplanungen(): Flow<List<Rezeptplanung>> = dao.observeRezeptplanungen()

    fun freieKalendereintraege(): Flow<List<FreierKalendereintrag>> =
        dao.observeFreieKalendereintraege()

    fun kochbuecher(): Flow<List<Kochbuch>> = dao.observeKochbuecher()

    fun foodblogs(): Flow<List<Foodblog>> = dao.observeFoodblogs()
    fun kategorien(): Flow<List<Kategorie>> = dao.observeKategorien()
    fun hasShoppingData(): Flow<Boolean> = dao.observeHasShoppingData()
    fun produkte(): Flow<List<ProduktMitPreisen>> = dao.observeProdukte()
    fun produkt(produktId: Long): Flow<ProduktMitPreisen?> = dao.observeProdukt(produktId)

    /**
     * The snapshot reads below are single suspend queries returning the rows at call time, unlike
     * the Flow observers above, which keep emitting after each change.
     */
    suspend fun produkteSnapshot(): List<ProduktMitPreisen> = dao.getProdukteSnapshot()

    suspend fun einkaufslistenSnapshot(): List<Einkaufsliste> =
        dao.getEinkaufslistenSnapshot()

    suspend fun einkaufspositionenSnapshot(): List<Einkaufsposition> =
        dao.getEinkaufspositionenSnapshot()

    suspend fun vormerkungenSnapshot(): List<Vormerkung> = dao.getVormerkungenSnapshot()

    suspend fun rezepteSnapshot(): List<Rezept> = dao.getRezepteSnapshot()

    suspend fun kochbuecherSnapshot(): List<Kochbuch> = dao.getKochbuecherSnapshot()

    suspend fun foodblogsSnapshot(): List<Foodblog> = dao.getFoodblogsSnapshot()

    suspend fun kategorienSnapshot(): List<Kategorie> = dao.getKategorienSnapshot()

    suspend fun rezeptzutatenSnapshot(): List<Rezeptzutat> = dao.getRezeptzutatenSnapshot()

    suspend fun rezeptplanungenSnapshot(): List<Rezeptplanung> = dao.getRezeptplanungenSnapshot()

    suspend fun freieKalendereintraegeSnapshot(): List<FreierKalendereintrag> =
        dao.getFreieKalendereintraegeSnapshot()

    /**
     * Menge and Bezeichnung reach the DAO exactly as given, with no trimming or blank check at
     * this level; the returned Long comes straight from the DAO.
     */
    suspend fun einkaufspositionHinzufuegen(menge: String, bezeichnung: String): Long =
        dao.einkaufspositionHinzufuegen(menge, bezeichnung)

    suspend fun einkaufspositionenImportieren(positionen: List<EinkaufslistenImportPosition>): Int =
        dao.einkaufspositionenImportieren(positionen)

    /**
     * Forwards all eight lists by parameter name, so their order in the DAO signature cannot
     * silently mix them up; the result object is built entirely by the DAO.
     */
    suspend fun auswahldatenErgaenzen(
        kategorien: List<Kategorie>,
        produkte: List<Produkt>,
        ladenpreise: List<Ladenpreis>,
        preiseintraege: List<Preiseintrag>,
        kochbuecher: List<Kochbuch>,
        foodblogs: List<Foodblog>,
        rezepte: List<Rezept>,
        rezeptzutaten: List<Rezeptzutat>
    ): AuswahlImportErgebnis = dao.auswahldatenErgaenzen(
        kategorien = kategorien,
        produkte = produkte,
        ladenpreise = ladenpreise,
        preiseintraege = preiseintraege,
        kochbuecher = kochbuecher,
        foodblogs = foodblogs,
        rezepte = rezepte,
        rezeptzutaten = rezeptzutaten
    )

    suspend fun einkaufspositionAktualisieren(id: Long, menge: String, bezeichnung: String) =
        dao.einkaufspositionAktualisieren(id, menge, bezeichnung)

    suspend fun einkaufspositionenLoeschen(ids: List<Long>) = dao.einkaufspositionenLoeschen(ids)

    suspend fun einkaufspositionenZusammenfassen(ids: List<Long>, name: String) =
        dao.einkaufspositionenZusammenfassen(ids, name)

    suspend fun einkaufspositionenZusammenfassungenSpeichern(
        zusammenfassungen: List<EinkaufspositionsZusammenfassung>
    ) = dao.einkaufspositionenZusammenfassungenSpeichern(zusammenfassungen)

    suspend fun einkaufspositionZusammenfassungAktualisieren(groupId: Long, menge: String, name: String) =
        dao.einkaufspositionZusammenfassungAktualisieren(groupId, menge, name)

    suspend fun einkaufspositionZusammenfassungAufloesen(groupId: Long) =
        dao.einkaufspositionZusammenfassungAufloesen(groupId)

    suspend fun leereEinkaufslisteErstellen(): Long = dao.leereEinkaufslisteErstellen()
    /**
     * The returned Long is whatever the DAO reports; no ids are checked or deduplicated here.
     */
    suspend fun vormerkungenUebernehmen(ids: List<Long>): Long = dao.vormerkungenUebernehmen(ids)
    suspend fun einkaufStarten() = dao.einkaufStarten()
    suspend fun einkaufBearbeiten() = dao.einkaufBearbeiten()
    suspend fun einkaufspositionenGekauftSetzen(ids: List<Long>, gekauft: Boolean) =
        dao.einkaufspositionenGekauftSetzen(ids, gekauft)
    suspend fun einkaufBeenden() = dao.einkaufBeenden()

    /**
     * Duplicates are removed before the DAO sees the ids, so [3, 3, 5] is sent as [3, 5]; the
     * returned count comes from the DAO.
     */
    suspend fun abgeschlosseneEinkaufslistenLoeschen(ids: List<Long>): Int =
        dao.deleteAbgeschlosseneEinkaufslisten(ids.distinct())

    suspend fun vormerkungAktualisieren(id: Long, menge: String, bezeichnung: String) =
        dao.vormerkungAktualisieren(id, menge, bezeichnung)

    suspend fun vormerkungLoeschen(id: Long) = dao.deleteVormerkung(id)
    suspend fun vormerkungHinzufuegen(menge: String, bezeichnung: String): Long = dao.vormerkungHinzufuegen(menge, bezeichnung)

    suspend fun verknuepftesProduktZurEinkaufslisteHinzufuegen(produkt: Produkt): Boolean =
        dao.verknuepftesProduktZurEinkaufslisteHinzufuegen(produkt)

    suspend fun verknuepftesProduktVormerken(produkt: Produkt): Boolean =
        dao.verknuepftesProduktVormerken(produkt)

    suspend fun rezeptSpeichern(rezept: Rezept, zutaten: List<Rezeptzutat>): Long =
        dao.rezeptSpeichern(rezept, zutaten)

    suspend fun rezeptLoeschen(rezeptId: Long) = dao.deleteRezept(rezeptId)

    /**
     * error() throws IllegalStateException for any updated-row count other than 1, so both 0 and 2
     * fail here even after the DAO has already run its update.
     */
    suspend fun rezeptFoodblogZuordnen(rezeptId: Long, foodblogId: Long) {
        val aktualisierteZeilen = dao.rezeptFoodblogZuordnen(rezeptId, foodblogId)
        if (aktualisierteZeilen != 1) {
            error("Der Foodblog konnte diesem Rezept nicht zugeordnet werden.")
        }
    }

    suspend fun rezeptplanungenHinzufuegen(rezeptIds: List<Long>, ersterPlanungstag: Long): Int =
        dao.rezeptplanungenHinzufuegen(rezeptIds, ersterPlanungstag)
    /**
     * require throws IllegalArgumentException before the DAO is called, so 0 or -2 never reach
     * storage while 1 does.
     */
    suspend fun rezeptplanungPersonenAktualisieren(planungId: Long, personen: Int) {
        require(personen > 0) { "Die Personenzahl muss größer als null sein." }
        dao.rezeptplanungPersonenAktualisieren(planungId, personen)
    }

    /**
     * epochDay is forwarded as is, including null; how null is stored is decided in the DAO.
     */
    suspend fun rezeptplanungTagAktualisieren(planungId: Long, epochDay: Long?) =
        dao.rezeptplanungTagAktualisieren(planungId, epochDay)

    /**
     * The Boolean result is passed through unchanged, and no check on the day happens at this
     * level; the same holds for rezeptplanungEinfuegen below.
     */
    suspend fun rezeptplanungTauschen(planungId: Long, epochDay: Long): Boolean =
        dao.rezeptplanungTauschen(planungId, epochDay)

    suspend fun rezeptplanungEinfuegen(planungId: Long, epochDay: Long): Boolean =
        dao.rezeptplanungEinfuegen(planungId, epochDay)
    /**
     * Only 1 and 2 are accepted; a value of 3 or 0 throws IllegalArgumentException before the DAO
     * is touched.
     */
    suspend fun rezeptplanungTageAktualisieren(planungId: Long, tage: Int) {
        require(tage in 1..2) { "Die Rezeptplanung unterstützt ein oder zwei Tage." }
        dao.rezeptplanungTageAktualisieren(planungId, tage)
    }

    suspend fun rezeptplanungLoeschen(planungId: Long) = dao.rezeptplanungLoeschen(planungId)
    /**
     * The title is trimmed before the blank check, so "  Markt  " is stored as "Markt" and "   "
     * is rejected with IllegalArgumentException; epochDay goes unchanged into geplanterTag.
     */
    suspend fun freienKalendereintragHinzufuegen(titel: String, epochDay: Long): Long {
        val bereinigterTitel = titel.trim()
        require(bereinigterTitel.isNotBlank()) { "Der Kalendereintrag darf nicht leer sein." }
        return dao.freienKalendereintragHinzufuegen(
            FreierKalendereintrag(
                titel = bereinigterTitel,
                geplanterTag = epochDay
            )
        )
    }

    suspend fun freienKalendereintragLoeschen(eintragId: Long) =
        dao.freienKalendereintragLoeschen(eintragId)
    suspend fun kochbuchSpeichern(kochbuch: Kochbuch): Long = dao.kochbuchSpeichern(kochbuch)

    suspend fun kochbuchLoeschen(kochbuchId: Long) = dao.kochbuchLoeschen(kochbuchId)
    suspend fun foodblogSpeichern(foodblog: Foodblog): Long = dao.foodblogSpeichern(foodblog)

    suspend fun foodblogLoeschen(foodblogId: Long) = dao.foodblogLoeschen(foodblogId)

    /**
     * Returns the DAO's count unchanged; nothing is deleted or altered here.
     */
    suspend fun anzahlRezepteFuerKochbuch(kochbuchId: Long): Int =
        dao.countRezepteFuerKochbuch(kochbuchId)

    /**
     * The Int result is the DAO's and is not checked here; rezeptplanZurEinkaufslisteHinzufuegen
     * below likewise returns the DAO's result object untouched.
     */
    suspend fun rezeptZurEinkaufslisteHinzufuegen(
        rezept: Rezept,
        zutaten: List<Rezeptzutat>
    ): Int = dao.rezeptZurEinkaufslisteHinzufuegen(rezept, zutaten)

    suspend fun rezeptplanZurEinkaufslisteHinzufuegen(
        uebernahmen: List<RezeptEinkaufsuebernahme>,
        vormerkungIds: List<Long>
    ): RezeptplanEinkaufsuebernahmeErgebnis =
        dao.rezeptplanZurEinkaufslisteHinzufuegen(uebernahmen, vormerkungIds)

    /**
     * The barcode is passed raw here, while the save paths below normalize it, so callers must
     * supply it in the form the DAO compares against.
     */
    suspend fun produktMitBarcode(barcode: String) = dao.findProduktByBarcode(barcode)

    /**
     * Builds a Produkt from raw form input: the name and note go through their normalizers,
     * untertitel starts empty, a null fotoPfad becomes an empty string, and the current date is
     * sent along with the optional category, shop and amount.
     */
    suspend fun neuesProdukt(
        name: String,
        mengeWert: String,
        mengeneinheit: Mengeneinheit?,
        barcode: String?,
        fotoPfad: String?,
        urteil: Urteil,
        notiz: String,
        kategorieName: String?,
        ladenName: String?,
        betrag: BigDecimal?
    ): Long {
        // A quantity value is only kept together with a unit, and vice versa
        val bereinigterWert = normalizeQuantityValue(mengeWert).takeIf { mengeneinheit != null }
        // With unit GRAMM and a value that normalizes to null, the unit is dropped too, and menge
        // is formatted from both after that pairing. A barcode that normalizes to blank is stored
        // as null rather than as an empty string.
        return dao.neuesProdukt(
            Produkt(
                name = normalizeProduktName(name),
                untertitel = "",
                menge = formatProductQuantity(bereinigterWert, mengeneinheit),
                mengeWert = bereinigterWert,
                mengeneinheit = mengeneinheit.takeIf { bereinigterWert != null },
                barcode = barcode?.let(::normalizeBarcode)?.takeIf(String::isNotBlank),
                fotoPfad = fotoPfad.orEmpty(),
                urteil = urteil,
                notiz = normalizeNotiz(notiz)
            ),
            kategorieName,
            ladenName,
            betrag,
            LocalDate.now()
        )
    }

    /**
     * The price date is LocalDate.now() in the system default time zone at the moment of the call,
     * not a date chosen by the caller.
     */
    suspend fun preisHinzufuegen(produktId: Long, ladenName: String, betrag: BigDecimal) =
        dao.preisHinzufuegen(produktId, ladenName, betrag, LocalDate.now())

    /**
     * Updates an existing product; here only the quantity pair and the barcode are normalized,
     * while name, fotoPfad, notiz and kategorieName reach the DAO as received, with fotoPfad still
     * nullable.
     */
    suspend fun produktSpeichern(
        produkt: Produkt,
        name: String,
        mengeWert: String,
        mengeneinheit: Mengeneinheit?,
        barcode: String?,
        fotoPfad: String?,
        urteil: Urteil,
        notiz: String,
        kategorieName: String?
    ) {
        // Same pairing as in neuesProdukt: without a unit the value is discarded, and without a
        // usable value the unit is discarded.
        val bereinigterWert = normalizeQuantityValue(mengeWert).takeIf { mengeneinheit != null }
        dao.produktSpeichern(
            produkt = produkt,
            name = name,
            mengeWert = bereinigterWert,
            mengeneinheit = mengeneinheit.takeIf { bereinigterWert != null },
            barcode = barcode?.let(::normalizeBarcode)?.takeIf(String::isNotBlank),
            fotoPfad = fotoPfad,
            urteil = urteil,
            notiz = notiz,
            kategorieName = kategorieName
        )
    }

    suspend fun produktLoeschen(produkt: Produkt) = dao.produktLoeschen(produkt)
    suspend fun ladenpreisUmbenennen(ladenpreis: Ladenpreis, ladenName: String) = dao.ladenpreisUmbenennen(ladenpreis, ladenName)
    suspend fun ladenpreisLoeschen(ladenpreis: Ladenpreis) = dao.ladenpreisLoeschen(ladenpreis)
    /**
     * Forwards directly with no confirmation or validation at this level.
     */
    suspend fun alleDatenLoeschen() = dao.alleDatenLoeschen()

    /**
     * Takes thirteen lists, including shopping lists, positions, reservations, plans and calendar
     * entries, which auswahldatenErgaenzen does not take. All are forwarded by name, and whether
     * the replacement is atomic is up to the DAO.
     */
    suspend fun datenErsetzen(
        kategorien: List<Kategorie>,
        produkte: List<Produkt>,
        ladenpreise: List<Ladenpreis>,
        preiseintraege: List<Preiseintrag>,
        einkaufslisten: List<Einkaufsliste>,
        einkaufspositionen: List<Einkaufsposition>,
        vormerkungen: List<Vormerkung>,
        kochbuecher: List<Kochbuch>,
        foodblogs: List<Foodblog>,
        rezepte: List<Rezept>,
        rezeptzutaten: List<Rezeptzutat>,
        rezeptplanungen: List<Rezeptplanung>,
        freieKalendereintraege: List<FreierKalendereintrag>
    ) = dao.datenErsetzen(
        kategorien = kategorien,
        produkte = produkte,
        ladenpreise = ladenpreise,
        preiseintraege = preiseintraege,
        einkaufslisten = einkaufslisten,
        einkaufspositionen = einkaufspositionen,
        vormerkungen = vormerkungen,
        kochbuecher = kochbuecher,
        foodblogs = foodblogs,
        rezepte = rezepte,
        rezeptzutaten = rezeptzutaten,
        rezeptplanungen = rezeptplanungen,
        freieKalendereintraege = freieKalendereintraege
    )
}
