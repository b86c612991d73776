/*
 * Reads and writes every table of the shopping, product, price, recipe and planning data. Abstract
 * members are single queries. Concrete @Transaction members chain them so that a failure rolls
 * back the whole change. Additions to the shopping list all go through
 * leereEinkaufslisteErstellen, which yields the current list or creates it, and through
 * positionAnhaengen, which appends at the end. User text goes through the normalize helpers before
 * it is stored. Whole data sets either replace everything with their ids kept (datenErsetzen) or
 * are added under new ids with the references remapped (auswahldatenErgaenzen).
 */
package de.dalsanex.buddy.data

import androidx.room.Dao
import androidx.room.Transaction
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

/**
 * The one DAO of AppDatabase. Single statements are abstract and implemented in CatalogDao_Impl;
 * writes of several steps are concrete @Transaction methods built on them, so each runs in one
 * transaction.
 */
@Dao
abstract class CatalogDao {
    /**
     * Room flows emit again whenever their tables change, so the UI follows every write made
     * below.
     */
    abstract fun observeAktuelleEinkaufsliste(): Flow<EinkaufslisteMitPositionen?>
    abstract fun observeAbgeschlosseneEinkaufslisten(): Flow<List<EinkaufslisteMitPositionen>>
    abstract fun observeVormerkungen(): Flow<List<Vormerkung>>
    abstract fun observeRezepte(): Flow<List<RezeptMitZutaten>>
    abstract fun observeRezeptplanungen(): Flow<List<Rezeptplanung>>
    abstract fun observeFreieKalendereintraege(): Flow<List<FreierKalendereintrag>>
    abstract fun observeKochbuecher(): Flow<List<Kochbuch>>
    abstract fun observeFoodblogs(): Flow<List<Foodblog>>
    abstract fun observeKategorien(): Flow<List<Kategorie>>
    abstract fun observeHasShoppingData(): Flow<Boolean>
    abstract fun observeProdukte(): Flow<List<ProduktMitPreisen>>
    abstract fun observeProdukt(produktId: Long): Flow<ProduktMitPreisen?>

    /**
     * One-shot reads of whole tables, used where a decision needs all rows at once, such as the
     * day assignment in the planning methods.
     */
    abstract suspend fun getProdukteSnapshot(): List<ProduktMitPreisen>
    abstract suspend fun getEinkaufslistenSnapshot(): List<Einkaufsliste>
    abstract suspend fun getEinkaufspositionenSnapshot(): List<Einkaufsposition>
    abstract suspend fun getVormerkungenSnapshot(): List<Vormerkung>
    abstract suspend fun getRezepteSnapshot(): List<Rezept>
    abstract suspend fun getKochbuecherSnapshot(): List<Kochbuch>
    abstract suspend fun getFoodblogsSnapshot(): List<Foodblog>
    abstract suspend fun getKategorienSnapshot(): List<Kategorie>
    abstract suspend fun getRezeptzutatenSnapshot(): List<Rezeptzutat>
    abstract suspend fun getRezeptplanungenSnapshot(): List<Rezeptplanung>
    abstract suspend fun getFreieKalendereintraegeSnapshot(): List<FreierKalendereintrag>

    /**
     * The list that status changes and appends act on; null when every list is ABGESCHLOSSEN.
     */
    abstract suspend fun findOffeneEinkaufsliste(): Einkaufsliste?
    abstract suspend fun findEinkaufspositionen(ids: List<Long>): List<Einkaufsposition>
    /**
     * All positions whose zusammenfassungId equals the given group id, the group's own first
     * position included.
     */
    abstract suspend fun findZusammenfassungsmitglieder(groupId: Long): List<Einkaufsposition>
    abstract suspend fun findVormerkungen(ids: List<Long>): List<Vormerkung>
    abstract suspend fun findProduktByBarcode(barcode: String): Produkt?
    abstract suspend fun findProdukt(produktId: Long): Produkt?
    abstract suspend fun findKategorieName(name: String): String?
    abstract suspend fun findLadenpreis(produktId: Long, ladenName: String): Ladenpreis?
    abstract suspend fun findKochbuchId(titel: String, autor: String): Long?
    abstract suspend fun findFoodblogId(url: String): Long?
    abstract suspend fun hoechsteReihenfolge(einkaufslisteId: Long): Int?
    abstract suspend fun countOffenePositionenMitProdukt(einkaufslisteId: Long, produktId: Long): Int
    /**
     * These counts guard against duplicates: a result above zero makes the callers skip or return
     * false.
     */
    abstract suspend fun countVormerkungenMitProdukt(produktId: Long): Int
    abstract suspend fun countPositionenMitRezeptzutat(einkaufslisteId: Long, rezeptzutatId: Long): Int
    abstract suspend fun countRezepteFuerKochbuch(kochbuchId: Long): Int

    /**
     * Each insert returns the new row id, which the callers chain into the rows that refer to it.
     */
    abstract suspend fun insertEinkaufsliste(einkaufsliste: Einkaufsliste): Long
    abstract suspend fun insertEinkaufsposition(einkaufsposition: Einkaufsposition): Long
    abstract suspend fun insertVormerkung(vormerkung: Vormerkung): Long
    abstract suspend fun insertKategorie(kategorie: Kategorie)
    abstract suspend fun insertProdukt(produkt: Produkt): Long
    abstract suspend fun insertLadenpreis(ladenpreis: Ladenpreis): Long
    abstract suspend fun insertPreiseintrag(preiseintrag: Preiseintrag): Long
    abstract suspend fun insertKochbuch(kochbuch: Kochbuch): Long
    abstract suspend fun insertFoodblog(foodblog: Foodblog): Long
    abstract suspend fun insertRezept(rezept: Rezept): Long
    abstract suspend fun insertRezeptzutat(rezeptzutat: Rezeptzutat): Long
    abstract suspend fun insertRezeptplanung(rezeptplanung: Rezeptplanung): Long
    abstract suspend fun freienKalendereintragHinzufuegen(eintrag: FreierKalendereintrag): Long

    abstract suspend fun updateProdukt(produkt: Produkt)
    abstract suspend fun updateRezept(rezept: Rezept)
    abstract suspend fun updateKochbuch(kochbuch: Kochbuch)
    abstract suspend fun updateFoodblog(foodblog: Foodblog)
    /**
     * These write the given texts unchanged; the wrappers below normalize them first.
     */
    abstract suspend fun updateEinkaufspositionTexte(id: Long, menge: String, bezeichnung: String)
    abstract suspend fun updateZusammenfassung(ids: List<Long>, groupId: Long?, name: String?, menge: String?)
    abstract suspend fun updateZusammenfassungTexte(groupId: Long, menge: String, name: String)
    abstract suspend fun updateEinkaufslisteStatus(id: Long, status: EinkaufslisteStatus, beendetAm: Long?)
    abstract suspend fun einkaufspositionenGekauftSetzen(ids: List<Long>, gekauft: Boolean)
    abstract suspend fun updateVormerkungTexte(id: Long, menge: String, bezeichnung: String)
    abstract suspend fun rezeptFoodblogZuordnen(rezeptId: Long, foodblogId: Long): Int
    abstract suspend fun rezeptplanungPersonenAktualisieren(planungId: Long, personen: Int)
    abstract suspend fun rezeptplanungTagAktualisieren(planungId: Long, epochDay: Long?)
    abstract suspend fun rezeptplanungTageAktualisieren(planungId: Long, tage: Int)
    abstract suspend fun updateLadenName(ladenpreisId: Long, ladenName: String)
    abstract suspend fun clearProduktVerweise(produktId: Long)
    abstract suspend fun clearFoodblogVerweise(foodblogId: Long)

    /**
     * Deletes only the rows; einkaufspositionenLoeschen wraps it to rebuild the combinations that
     * lost members.
     */
    abstract suspend fun einkaufspositionenLoeschenOhneGruppen(ids: List<Long>)
    abstract suspend fun deleteAbgeschlosseneEinkaufslisten(ids: List<Long>): Int
    abstract suspend fun deleteVormerkungen(ids: List<Long>)
    abstract suspend fun deleteRezeptzutatenFuerRezept(rezeptId: Long)
    abstract suspend fun deleteRezept(rezeptId: Long)
    abstract suspend fun rezeptplanungLoeschen(planungId: Long)
    abstract suspend fun freienKalendereintragLoeschen(eintragId: Long)
    abstract suspend fun kochbuchLoeschen(kochbuchId: Long)
    abstract suspend fun deleteFoodblog(foodblogId: Long)
    abstract suspend fun deleteProdukt(produktId: Long)
    abstract suspend fun ladenpreisLoeschen(ladenpreis: Ladenpreis)
    /**
     * Empties every table; alleDatenLoeschen and datenErsetzen refill them within their own
     * transaction.
     */
    abstract suspend fun deleteAlleZeilen()

    /**
     * The single id is deleted through the list query.
     */
    suspend fun deleteVormerkung(id: Long) = deleteVormerkungen(listOf(id))

    /**
     * Edited texts are normalized the same way as new ones, so an edited position and an added one
     * can be compared alike.
     */
    suspend fun einkaufspositionAktualisieren(id: Long, menge: String, bezeichnung: String) =
        updateEinkaufspositionTexte(id, normalizeShoppingQuantity(menge), normalizeShoppingDescription(bezeichnung))

    suspend fun vormerkungAktualisieren(id: Long, menge: String, bezeichnung: String) =
        updateVormerkungTexte(id, normalizeShoppingQuantity(menge), normalizeShoppingDescription(bezeichnung))

    suspend fun vormerkungHinzufuegen(menge: String, bezeichnung: String): Long =
        insertVormerkung(
            Vormerkung(menge = normalizeShoppingQuantity(menge), bezeichnung = normalizeShoppingDescription(bezeichnung))
        )

    suspend fun einkaufspositionZusammenfassungAktualisieren(groupId: Long, menge: String, name: String) =
        updateZusammenfassungTexte(groupId, normalizeShoppingQuantity(menge), normalizeShoppingDescription(name))

    /**
     * Every member, the leading one included, loses group id, name and quantity at once.
     */
    suspend fun einkaufspositionZusammenfassungAufloesen(groupId: Long) =
        updateZusammenfassung(findZusammenfassungsmitglieder(groupId).map { it.id }, null, null, null)

    /** The current list is the newest one not yet ABGESCHLOSSEN; it is created when missing. */
    @Transaction
    open suspend fun leereEinkaufslisteErstellen(): Long =
        findOffeneEinkaufsliste()?.id ?: insertEinkaufsliste(Einkaufsliste(status = EinkaufslisteStatus.BEARBEITUNG))

    /** New positions go to the end of the current list. */
    private suspend fun positionAnhaengen(position: (einkaufslisteId: Long, reihenfolge: Int) -> Einkaufsposition): Long {
        // Creates the current list on demand, so appending never fails for lack of a list.
        val einkaufslisteId = leereEinkaufslisteErstellen()
        // The next order number is the highest plus one, and 0 on an empty list: with 0, 1 and 2
        // taken, the new position gets 3.
        return insertEinkaufsposition(position(einkaufslisteId, (hoechsteReihenfolge(einkaufslisteId) ?: -1) + 1))
    }

    /**
     * One typed-in position, normalized, appended at the end of the current list.
     */
    @Transaction
    open suspend fun einkaufspositionHinzufuegen(menge: String, bezeichnung: String): Long =
        positionAnhaengen { listeId, reihenfolge ->
            Einkaufsposition(
                einkaufslisteId = listeId,
                menge = normalizeShoppingQuantity(menge),
                bezeichnung = normalizeShoppingDescription(bezeichnung),
                reihenfolge = reihenfolge
            )
        }

    /** Positions with a blank name are left out; the count of added positions is returned. */
    @Transaction
    open suspend fun einkaufspositionenImportieren(positionen: List<EinkaufslistenImportPosition>): Int {
        // Each valid position is appended in the given order. The returned count includes only
        // those, so 5 entries with 2 blank names yield 3.
        val gueltig = positionen.filter { it.bezeichnung.isNotBlank() }
        gueltig.forEach { einkaufspositionHinzufuegen(it.menge, it.bezeichnung) }
        return gueltig.size
    }

    /**
     * Members of a combination whose positions are deleted are combined anew from the rest: the
     * group points at its first remaining position, and a single remaining position leaves it.
     */
    @Transaction
    open suspend fun einkaufspositionenLoeschen(ids: List<Long>) {
        // The groups are collected before deleting, because the deleted positions can no longer be
        // read afterwards.
        val gruppen = findEinkaufspositionen(ids).mapNotNull { it.zusammenfassungId }.distinct()
        einkaufspositionenLoeschenOhneGruppen(ids)
        gruppen.forEach { groupId ->
            val rest = findZusammenfassungsmitglieder(groupId).sortedBy { it.id }
            // A group of 0 or 1 remaining members is dissolved; a lone position cannot stay
            // combined.
            if (rest.size < 2) {
                updateZusammenfassung(rest.map { it.id }, null, null, null)
            } else {
                // Example: group 7 with positions 7, 8 and 9 loses 7. Positions 8 and 9 are then
                // regrouped under id 8, take position 8's name, and get their quantities summed
                // anew.
                updateZusammenfassung(
                    rest.map { it.id },
                    rest.first().id,
                    rest.first().zusammenfassungName,
                    aggregateShoppingQuantities(rest.map { it.menge })
                )
            }
        }
    }

    /** The combination points at the first given position; its quantity adds up the members'. */
    @Transaction
    open suspend fun einkaufspositionenZusammenfassen(ids: List<Long>, name: String) {
        // Duplicates are removed first, so [4, 4] does not pass as two positions.
        val eindeutigeIds = ids.distinct()
        val positionen = findEinkaufspositionen(eindeutigeIds)
        // The size comparison also rejects ids that no longer exist.
        require(eindeutigeIds.size >= 2 && positionen.size == eindeutigeIds.size) {
            "Bitte wähle mindestens zwei Positionen aus."
        }
        // A combination must not span lists.
        require(positionen.map { it.einkaufslisteId }.distinct().size == 1) {
            "Die Positionen gehören zu verschiedenen Einkaufslisten."
        }
        val bereinigterName = normalizeShoppingDescription(name)
        // The name is checked after normalizing, so one that becomes blank through normalizing is
        // rejected too.
        require(bereinigterName.isNotBlank()) { "Bitte gib einen Namen für die Zusammenfassung ein." }
        // The group id is the first id in the given order, not the smallest: [12, 5] is grouped
        // under 12.
        updateZusammenfassung(
            eindeutigeIds,
            eindeutigeIds.first(),
            bereinigterName,
            aggregateShoppingQuantities(positionen.map { it.menge })
        )
    }

    /**
     * Each entry passes the same checks; one failing require throws, and the shared transaction
     * undoes the combinations already written.
     */
    @Transaction
    open suspend fun einkaufspositionenZusammenfassungenSpeichern(
        zusammenfassungen: List<EinkaufspositionsZusammenfassung>
    ) = zusammenfassungen.forEach { einkaufspositionenZusammenfassen(it.ids, it.name) }

    /** Reservations move onto the current list with their origin and leave the reservations. */
    @Transaction
    open suspend fun vormerkungenUebernehmen(ids: List<Long>): Long {
        // Ensures the list first, so its id is returned even when ids is empty.
        val einkaufslisteId = leereEinkaufslisteErstellen()
        // Oldest reservation first, with ties broken by id, so the appended order matches the
        // order of creation.
        findVormerkungen(ids).sortedWith(compareBy<Vormerkung> { it.erstelltAm }.thenBy { it.id }).forEach { vormerkung ->
            positionAnhaengen { listeId, reihenfolge ->
                Einkaufsposition(
                    einkaufslisteId = listeId,
                    menge = vormerkung.menge,
                    bezeichnung = vormerkung.bezeichnung,
                    reihenfolge = reihenfolge,
                    produktId = vormerkung.produktId,
                    herkunft = vormerkung.herkunft,
                    herkunftId = vormerkung.herkunftId ?: vormerkung.id.takeIf {
                        // An existing origin id is kept; only a reservation of origin VORMERKUNG
                        // without one points at itself.
                        vormerkung.herkunft == EinkaufspositionHerkunft.VORMERKUNG
                    },
                    herkunftName = vormerkung.herkunftName,
                    herkunftEintragId = vormerkung.herkunftEintragId
                )
            }
        }
        // Removes the given ids, including any for which no reservation was found.
        deleteVormerkungen(ids)
        return einkaufslisteId
    }

    /**
     * Each status change acts only on the current list and does nothing when there is none.
     */
    @Transaction
    open suspend fun einkaufStarten() = statusSetzen(EinkaufslisteStatus.EINKAUF, null)

    @Transaction
    open suspend fun einkaufBearbeiten() = statusSetzen(EinkaufslisteStatus.BEARBEITUNG, null)

    /**
     * Once ABGESCHLOSSEN with its end time, the list stops being current, and the next append
     * creates a new list.
     */
    @Transaction
    open suspend fun einkaufBeenden() = statusSetzen(EinkaufslisteStatus.ABGESCHLOSSEN, System.currentTimeMillis())

    private suspend fun statusSetzen(status: EinkaufslisteStatus, beendetAm: Long?) {
        findOffeneEinkaufsliste()?.let { updateEinkaufslisteStatus(it.id, status, beendetAm) }
    }

    /** False when the product is already open on the current list. */
    @Transaction
    open suspend fun verknuepftesProduktZurEinkaufslisteHinzufuegen(produkt: Produkt): Boolean {
        // Ensures the current list exists before counting against it.
        val einkaufslisteId = leereEinkaufslisteErstellen()
        // Only open positions with this product count, so the product can be added again once it
        // is bought.
        if (countOffenePositionenMitProdukt(einkaufslisteId, produkt.id) > 0) return false
        positionAnhaengen { listeId, reihenfolge ->
            Einkaufsposition(
                einkaufslisteId = listeId,
                menge = produkt.menge,
                bezeichnung = produkt.name,
                reihenfolge = reihenfolge,
                produktId = produkt.id,
                herkunft = EinkaufspositionHerkunft.PRODUKT,
                herkunftId = produkt.id,
                herkunftName = produkt.name
            )
        }
        return true
    }

    /** False when the product is already reserved. */
    @Transaction
    open suspend fun verknuepftesProduktVormerken(produkt: Produkt): Boolean {
        // Any existing reservation for the product blocks a second one.
        if (countVormerkungenMitProdukt(produkt.id) > 0) return false
        insertVormerkung(
            Vormerkung(
                menge = produkt.menge,
                bezeichnung = produkt.name,
                produktId = produkt.id,
                herkunft = EinkaufspositionHerkunft.PRODUKT,
                herkunftId = produkt.id,
                herkunftName = produkt.name
            )
        )
        return true
    }

    /** Ingredients with a blank name are left out; each taken one records its recipe and entry. */
    @Transaction
    open suspend fun rezeptZurEinkaufslisteHinzufuegen(rezept: Rezept, zutaten: List<Rezeptzutat>): Int {
        // Each valid ingredient is appended in the given order; the count excludes blank names.
        val gueltig = zutaten.filter { it.bezeichnung.isNotBlank() }
        gueltig.forEach { zutat -> rezeptzutatAnhaengen(rezept, zutat) }
        return gueltig.size
    }

    /**
     * Records the recipe's id and name and the ingredient's id, which
     * rezeptplanZurEinkaufslisteHinzufuegen later uses to detect duplicates.
     */
    private suspend fun rezeptzutatAnhaengen(rezept: Rezept, zutat: Rezeptzutat) =
        positionAnhaengen { listeId, reihenfolge ->
            Einkaufsposition(
                einkaufslisteId = listeId,
                menge = normalizeShoppingQuantity(zutat.menge),
                bezeichnung = normalizeShoppingDescription(zutat.bezeichnung),
                reihenfolge = reihenfolge,
                herkunft = EinkaufspositionHerkunft.REZEPT,
                herkunftId = rezept.id,
                herkunftName = rezept.name,
                herkunftEintragId = zutat.id
            )
        }

    /**
     * Ingredients that are blank or already on the current list from the same recipe entry are
     * skipped; the selected reservations follow them onto the list.
     */
    @Transaction
    open suspend fun rezeptplanZurEinkaufslisteHinzufuegen(
        uebernahmen: List<RezeptEinkaufsuebernahme>,
        vormerkungIds: List<Long>
    ): RezeptplanEinkaufsuebernahmeErgebnis {
        // Ensures the current list exists, so the duplicate counts below have a list to check.
        val einkaufslisteId = leereEinkaufslisteErstellen()
        var hinzugefuegt = 0
        var uebersprungen = 0
        // Ingredients with id 0 cannot be matched against earlier entries, so only a blank name
        // skips them.
        uebernahmen.forEach { uebernahme ->
            uebernahme.zutaten.forEach { zutat ->
                if (zutat.bezeichnung.isBlank() ||
                    (zutat.id != 0L && countPositionenMitRezeptzutat(einkaufslisteId, zutat.id) > 0)
                ) {
                    uebersprungen++
                } else {
                    rezeptzutatAnhaengen(uebernahme.rezept, zutat)
                    hinzugefuegt++
                }
            }
        }
        // Counted before the transfer deletes the reservations; ids without a row are not counted.
        val vormerkungen = findVormerkungen(vormerkungIds).size
        vormerkungenUebernehmen(vormerkungIds)
        return RezeptplanEinkaufsuebernahmeErgebnis(hinzugefuegt, uebersprungen, vormerkungen)
    }

    /** A recipe with id 0 is added; its ingredients are replaced as given, in their order. */
    @Transaction
    open suspend fun rezeptSpeichern(rezept: Rezept, zutaten: List<Rezeptzutat>): Long {
        // Id 0 inserts a new recipe; any other id updates that row.
        val gespeichert = rezept.copy(name = normalizeRecipeName(rezept.name))
        val rezeptId = if (rezept.id == 0L) insertRezept(gespeichert) else gespeichert.id.also { updateRezept(gespeichert) }
        // Ingredients are replaced, not merged: all old rows go, and the given ones are inserted
        // with new ids and reihenfolge 0, 1, 2 in list order.
        deleteRezeptzutatenFuerRezept(rezeptId)
        zutaten.forEachIndexed { index, zutat ->
            insertRezeptzutat(
                zutat.copy(
                    id = 0,
                    rezeptId = rezeptId,
                    menge = zutat.menge.trim(),
                    bezeichnung = normalizeIngredientDescription(zutat.bezeichnung),
                    reihenfolge = index
                )
            )
        }
        return rezeptId
    }

    /**
     * Recipes not yet planned get one day each, on the first days from ersterPlanungstag that no
     * planning or free calendar entry takes. Returns how many were planned.
     */
    @Transaction
    open suspend fun rezeptplanungenHinzufuegen(rezeptIds: List<Long>, ersterPlanungstag: Long): Int {
        // Works on snapshots inside the transaction, so the occupied days cannot change while they
        // are assigned.
        val planungen = getRezeptplanungenSnapshot()
        val rezepte = getRezepteSnapshot().associateBy { it.id }
        val belegt = festeTage().toMutableSet()
        // A planning blocks tage consecutive days from its day: day 100 with tage 2 blocks 100 and
        // 101. Plannings without a day block nothing.
        planungen.forEach { planung -> planung.geplanterTag?.let { tag -> repeat(planung.tage) { belegt += tag + it } } }
        var tag = ersterPlanungstag
        // Duplicates, unknown recipes and recipes that already have a planning are dropped, and
        // only these are counted.
        val neu = rezeptIds.distinct().filter { id -> id in rezepte && planungen.none { it.rezeptId == id } }
        // tag only moves forward. Example: from day 100, with 100 and 101 blocked and a free entry
        // on 103, two recipes get 102 and 104.
        neu.forEach { rezeptId ->
            while (tag in belegt) tag++
            belegt += tag
            insertRezeptplanung(
                Rezeptplanung(rezeptId = rezeptId, personen = rezepte.getValue(rezeptId).personen, geplanterTag = tag)
            )
        }
        return neu.size
    }

    /**
     * Days taken by free calendar entries, which no recipe planning may use.
     */
    private suspend fun festeTage(): Set<Long> = getFreieKalendereintraegeSnapshot().map { it.geplanterTag }.toSet()

    /**
     * The preview returns the new day of each affected planning, or null; null writes nothing and
     * yields false.
     */
    @Transaction
    open suspend fun rezeptplanungTauschen(planungId: Long, epochDay: Long): Boolean =
        tageAnwenden(rezeptplanungsTauschVorschau(getRezeptplanungenSnapshot(), festeTage(), planungId, epochDay))

    @Transaction
    open suspend fun rezeptplanungEinfuegen(planungId: Long, epochDay: Long): Boolean =
        tageAnwenden(rezeptplanungsEinfuegeVorschau(getRezeptplanungenSnapshot(), festeTage(), planungId, epochDay))

    /**
     * Writes every day of the preview within the caller's transaction.
     */
    private suspend fun tageAnwenden(tage: Map<Long, Long>?): Boolean {
        tage ?: return false
        tage.forEach { (planungId, tag) -> rezeptplanungTagAktualisieren(planungId, tag) }
        return true
    }

    @Transaction
    open suspend fun kochbuchSpeichern(kochbuch: Kochbuch): Long {
        // Id 0 inserts; other ids update. Title and author are trimmed so that findKochbuchId
        // matches them on import.
        val gespeichert = kochbuch.copy(titel = kochbuch.titel.trim(), autor = kochbuch.autor.trim())
        return if (kochbuch.id == 0L) insertKochbuch(gespeichert) else gespeichert.id.also { updateKochbuch(gespeichert) }
    }

    @Transaction
    open suspend fun foodblogSpeichern(foodblog: Foodblog): Long {
        // The URL is normalized so that findFoodblogId can match a shared blog against a stored
        // one.
        val gespeichert = foodblog.copy(
            name = foodblog.name.trim(),
            url = normalizeFoodblogUrl(foodblog.url),
            beschreibung = foodblog.beschreibung.trim()
        )
        return if (foodblog.id == 0L) insertFoodblog(gespeichert) else gespeichert.id.also { updateFoodblog(gespeichert) }
    }

    /** Recipes of a deleted blog keep their URL but no longer point at the blog. */
    @Transaction
    open suspend fun foodblogLoeschen(foodblogId: Long) {
        // References are cleared before the row is deleted, so no recipe is left pointing at a
        // missing blog.
        clearFoodblogVerweise(foodblogId)
        deleteFoodblog(foodblogId)
    }

    /** The stored spelling of a category that matches without case, or the new one, or null. */
    private suspend fun kategorieSichern(kategorieName: String?): String? {
        // A null name, or one that is blank after normalizing, gives no category.
        val name = kategorieName?.let(::normalizeKategorieName)?.takeIf { it.isNotBlank() } ?: return null
        // An existing spelling is reused; otherwise the normalized name is inserted and returned.
        return findKategorieName(name) ?: name.also { insertKategorie(Kategorie(it)) }
    }

    /**
     * A store is added only with a name; its first price only with an amount. The price carries
     * the product's quantity.
     */
    @Transaction
    open suspend fun neuesProdukt(
        produkt: Produkt,
        kategorieName: String?,
        ladenName: String?,
        betrag: BigDecimal?,
        datum: LocalDate
    ): Long {
        // The category is resolved or created first, so the product row refers to a stored name.
        val produktId = insertProdukt(produkt.copy(kategorie = kategorieSichern(kategorieName)))
        // Without a store name the product is saved with no prices.
        val laden = ladenName?.let(::normalizeLadenName)?.takeIf { it.isNotBlank() } ?: return produktId
        val ladenpreisId = insertLadenpreis(Ladenpreis(produktId = produktId, ladenName = laden))
        // The price row is skipped when no amount is given; the store row stays.
        if (betrag != null) preisEintragen(ladenpreisId, betrag, datum, produkt)
        return produktId
    }

    /**
     * The price copies the product's quantity value and unit as they are at entry time.
     */
    private suspend fun preisEintragen(ladenpreisId: Long, betrag: BigDecimal, datum: LocalDate, produkt: Produkt) =
        insertPreiseintrag(
            Preiseintrag(
                ladenpreisId = ladenpreisId,
                betrag = betrag,
                datum = datum,
                mengeWert = produkt.mengeWert,
                mengeneinheit = produkt.mengeneinheit
            )
        )

    /** The store is found without case or added; the price carries the product's quantity. */
    @Transaction
    open suspend fun preisHinzufuegen(produktId: Long, ladenName: String, betrag: BigDecimal, datum: LocalDate) {
        // Throws IllegalStateException when the product is gone, which rolls back the transaction.
        val produkt = checkNotNull(findProdukt(produktId)) { "Das Produkt wurde nicht gefunden." }
        val laden = normalizeLadenName(ladenName)
        // Reuses the store row found for this name, so repeated prices collect under one store.
        val ladenpreisId = findLadenpreis(produktId, laden)?.id
            ?: insertLadenpreis(Ladenpreis(produktId = produktId, ladenName = laden))
        preisEintragen(ladenpreisId, betrag, datum, produkt)
    }

    /**
     * The display quantity is rebuilt from value and unit, and the category goes through
     * kategorieSichern, so typing a new category also creates it.
     */
    @Transaction
    open suspend fun produktSpeichern(
        produkt: Produkt,
        name: String,
        mengeWert: String?,
        mengeneinheit: Mengeneinheit?,
        barcode: String?,
        fotoPfad: String?,
        urteil: Urteil,
        notiz: String,
        kategorieName: String?
    ) = updateProdukt(
        produkt.copy(
            name = normalizeProduktName(name),
            menge = formatProductQuantity(mengeWert, mengeneinheit),
            mengeWert = mengeWert,
            mengeneinheit = mengeneinheit,
            barcode = barcode,
            fotoPfad = fotoPfad.orEmpty(),
            urteil = urteil,
            notiz = normalizeNotiz(notiz),
            kategorie = kategorieSichern(kategorieName)
        )
    )

    /** Positions and reservations stay, without their link to the deleted product. */
    @Transaction
    open suspend fun produktLoeschen(produkt: Produkt) {
        // Links are cleared before the product row is deleted.
        clearProduktVerweise(produkt.id)
        deleteProdukt(produkt.id)
    }

    /**
     * The new name is normalized like names entered for new stores, so findLadenpreis still finds
     * it.
     */
    suspend fun ladenpreisUmbenennen(ladenpreis: Ladenpreis, ladenName: String) =
        updateLadenName(ladenpreis.id, normalizeLadenName(ladenName))

    /** Every table is emptied and the default categories come back, as on a fresh database. */
    @Transaction
    open suspend fun alleDatenLoeschen() {
        deleteAlleZeilen()
        // Puts back the seeded categories, as on a fresh database.
        STANDARD_KATEGORIEN.forEach { insertKategorie(Kategorie(it)) }
    }

    /** Replaces all stored data by the given rows, ids kept, in one transaction. */
    @Transaction
    open suspend fun datenErsetzen(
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
    ) {
        // Rows are inserted with their ids and parents first: categories, products, store prices,
        // price entries, lists, positions, and cookbooks and blogs before recipes, ingredients and
        // plannings. Each referenced id therefore exists before the rows that refer to it.
        deleteAlleZeilen()
        kategorien.forEach { insertKategorie(it) }
        produkte.forEach { insertProdukt(it) }
        ladenpreise.forEach { insertLadenpreis(it) }
        preiseintraege.forEach { insertPreiseintrag(it) }
        einkaufslisten.forEach { insertEinkaufsliste(it) }
        einkaufspositionen.forEach { insertEinkaufsposition(it) }
        vormerkungen.forEach { insertVormerkung(it) }
        kochbuecher.forEach { insertKochbuch(it) }
        foodblogs.forEach { insertFoodblog(it) }
        rezepte.forEach { insertRezept(it) }
        rezeptzutaten.forEach { insertRezeptzutat(it) }
        rezeptplanungen.forEach { insertRezeptplanung(it) }
        freieKalendereintraege.forEach { freienKalendereintragHinzufuegen(it) }
    }

    /**
     * Adds a shared selection under new ids. Categories, cookbooks (title and author) and
     * foodblogs (URL) that already exist are reused; products whose barcode exists are skipped
     * with their prices.
     */
    @Transaction
    open suspend fun auswahldatenErgaenzen(
        kategorien: List<Kategorie>,
        produkte: List<Produkt>,
        ladenpreise: List<Ladenpreis>,
        preiseintraege: List<Preiseintrag>,
        kochbuecher: List<Kochbuch>,
        foodblogs: List<Foodblog>,
        rezepte: List<Rezept>,
        rezeptzutaten: List<Rezeptzutat>
    ): AuswahlImportErgebnis {
        // Maps each shared category name, lowercased, to the spelling stored here, so the products
        // below reuse it.
        val kategorieNamen = kategorien.associate { it.name.lowercase() to kategorieSichern(it.name) }
        // Maps the file's cookbook id to the matching local id, or to a new one.
        val kochbuchIds = kochbuecher.associate { kochbuch ->
            kochbuch.id to (findKochbuchId(kochbuch.titel, kochbuch.autor) ?: insertKochbuch(kochbuch.copy(id = 0)))
        }
        val foodblogIds = foodblogs.associate { foodblog ->
            foodblog.id to (findFoodblogId(foodblog.url) ?: insertFoodblog(foodblog.copy(id = 0)))
        }
        val uebersprungen = mutableSetOf<Long>()
        val produktIds = mutableMapOf<Long, Long>()
        // A product whose barcode already exists is skipped, and its file id is reported; products
        // without a barcode are always added.
        produkte.forEach { produkt ->
            if (produkt.barcode != null && findProduktByBarcode(produkt.barcode) != null) {
                uebersprungen += produkt.id
            } else {
                // Categories missing from the shared list are resolved one by one.
                val kategorie = produkt.kategorie?.let { kategorieNamen[it.lowercase()] ?: kategorieSichern(it) }
                produktIds[produkt.id] = insertProdukt(produkt.copy(id = 0, kategorie = kategorie))
            }
        }
        // Store prices of skipped products have no entry in produktIds and are dropped, and their
        // price entries drop with them below.
        val ladenpreisIds = ladenpreise.filter { it.produktId in produktIds }.associate { ladenpreis ->
            ladenpreis.id to insertLadenpreis(ladenpreis.copy(id = 0, produktId = produktIds.getValue(ladenpreis.produktId)))
        }
        preiseintraege.filter { it.ladenpreisId in ladenpreisIds }.forEach { preiseintrag ->
            insertPreiseintrag(preiseintrag.copy(id = 0, ladenpreisId = ladenpreisIds.getValue(preiseintrag.ladenpreisId)))
        }
        // A cookbook or blog that is not in the selection maps to null, so the recipe is added
        // without that link.
        val rezeptIds = rezepte.associate { rezept ->
            rezept.id to insertRezept(
                rezept.copy(id = 0, kochbuchId = kochbuchIds[rezept.kochbuchId], foodblogId = foodblogIds[rezept.foodblogId])
            )
        }
        // Ingredients of recipes outside the selection are dropped; the rest point at the new
        // recipe ids.
        rezeptzutaten.filter { it.rezeptId in rezeptIds }.forEach { zutat ->
            insertRezeptzutat(zutat.copy(id = 0, rezeptId = rezeptIds.getValue(zutat.rezeptId)))
        }
        // Counts what was inserted: skipped products are excluded, and recipes are never skipped.
        return AuswahlImportErgebnis(produktIds.size, rezeptIds.size, uebersprungen)
    }

    companion object {
        /** The same names AppDatabase seeds on a fresh database and in MIGRATION_20_21. */
        val STANDARD_KATEGORIEN = listOf("Getränke", "Obst & Gemüse", "Kühlprodukte", "Haushaltswaren")
    }
}
