/*
 * Implements the catalog DAO directly against Room's SQLite connection API. It covers products
 * with shop prices and price history, shopping lists with their items, reminders, recipes with
 * ingredients, cookbooks, food blogs, recipe plans and free calendar entries. Observing methods
 * wrap a query block in createFlow, which re-runs it whenever one of the named tables changes.
 * One-shot reads go through readRows and query, and changes go through write and insert, all of
 * which bind values with bindAll. Entity rows come back through one private reader per entity, and
 * the multi-step operations of CatalogDao are only wrapped here in performInTransactionSuspending
 * so their steps commit or roll back as one.
 */
package de.dalsanex.buddy.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import java.math.BigDecimal
import java.time.LocalDate
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Hand-written in the shape of Room 2.7+ generated DAO code (no annotation processor). Enums are
 * stored by name, BigDecimal as plain text, LocalDate as epoch day and Boolean as 0/1, as the
 * migrations and the backup format expect. Each entity is read by one row reader below.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "RedundantVisibilityModifier")
public class CatalogDao_Impl(
  __db: RoomDatabase,
) : CatalogDao() {
  /**
   * Every flow, read, write, insert and transaction in this class runs against this database.
   */
  private val __db: RoomDatabase = __db

  /**
   * With INSERT OR IGNORE, a row that would break a table constraint is skipped without an error
   * instead of aborting the statement; insertKategorie drops the returned row id.
   */
  private val __insertAdapterOfKategorie = adapter<Kategorie>(
      "INSERT OR IGNORE INTO `kategorien` (`name`) VALUES (?)") { s, e -> s.bindAll(e.name) }

  /**
   * The nullif(?, 0) on id lets one adapter serve both new and restored rows: an entity with id 0
   * binds NULL, so SQLite assigns the next row id, while id 42 is stored as 42. Enums are bound by
   * name, nullable enums as NULL through the safe call, and the bound values must follow the
   * column list exactly.
   */
  private val __insertAdapterOfProdukt = adapter<Produkt>(
      "INSERT OR ABORT INTO `produkte` (`id`,`name`,`untertitel`,`menge`,`mengeWert`,`mengeneinheit`,`barcode`,`fotoPfad`,`urteil`,`notiz`,`kategorie`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)") { s, e ->
    s.bindAll(e.id, e.name, e.untertitel, e.menge, e.mengeWert, e.mengeneinheit?.name, e.barcode, e.fotoPfad,
        e.urteil.name, e.notiz, e.kategorie)
  }

  /**
   * Same id rule as products; each row links one product to one shop name, and price entries point
   * at this row's id.
   */
  private val __insertAdapterOfLadenpreis = adapter<Ladenpreis>(
      "INSERT OR ABORT INTO `ladenpreise` (`id`,`produktId`,`ladenName`) VALUES (nullif(?, 0),?,?)") { s, e ->
    s.bindAll(e.id, e.produktId, e.ladenName)
  }

  /**
   * The amount goes in as toPlainString text, so no exponent form is stored: BigDecimal("1E+2") is
   * written as "100", and the reader parses it back with BigDecimal(text). The date is bound as
   * its epoch-day count, a Long.
   */
  private val __insertAdapterOfPreiseintrag = adapter<Preiseintrag>(
      "INSERT OR ABORT INTO `preiseintraege` (`id`,`ladenpreisId`,`betrag`,`datum`,`mengeWert`,`mengeneinheit`,`erfasstAm`) VALUES (nullif(?, 0),?,?,?,?,?,?)") { s, e ->
    s.bindAll(e.id, e.ladenpreisId, e.betrag.toPlainString(), e.datum.toEpochDay(), e.mengeWert,
        e.mengeneinheit?.name, e.erfasstAm)
  }

  /**
   * Status is stored by enum name, so the literal 'ABGESCHLOSSEN' used in the queries below has to
   * equal that constant's name. A null beendetAm binds NULL.
   */
  private val __insertAdapterOfEinkaufsliste = adapter<Einkaufsliste>(
      "INSERT OR ABORT INTO `einkaufslisten` (`id`,`status`,`erstelltAm`,`beendetAm`) VALUES (nullif(?, 0),?,?,?)") { s, e ->
    s.bindAll(e.id, e.status.name, e.erstelltAm, e.beendetAm)
  }

  /**
   * Fourteen columns and fourteen values in the same order. gekauft is a Boolean that bindAll
   * stores as 1 or 0, and herkunft is stored by enum name, which the 'REZEPT' literal in
   * countPositionenMitRezeptzutat compares against.
   */
  private val __insertAdapterOfEinkaufsposition = adapter<Einkaufsposition>(
      "INSERT OR ABORT INTO `einkaufspositionen` (`id`,`einkaufslisteId`,`menge`,`bezeichnung`,`reihenfolge`,`gekauft`,`produktId`,`herkunft`,`herkunftId`,`herkunftName`,`herkunftEintragId`,`zusammenfassungId`,`zusammenfassungName`,`zusammenfassungMenge`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)") { s, e ->
    s.bindAll(e.id, e.einkaufslisteId, e.menge, e.bezeichnung, e.reihenfolge, e.gekauft, e.produktId,
        e.herkunft.name, e.herkunftId, e.herkunftName, e.herkunftEintragId, e.zusammenfassungId,
        e.zusammenfassungName, e.zusammenfassungMenge)
  }

  /**
   * Carries the same origin fields as a shopping item (herkunft, herkunftId, herkunftName,
   * herkunftEintragId) but no list, order or grouping columns.
   */
  private val __insertAdapterOfVormerkung = adapter<Vormerkung>(
      "INSERT OR ABORT INTO `vormerkungen` (`id`,`menge`,`bezeichnung`,`erstelltAm`,`produktId`,`herkunft`,`herkunftId`,`herkunftName`,`herkunftEintragId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)") { s, e ->
    s.bindAll(e.id, e.menge, e.bezeichnung, e.erstelltAm, e.produktId, e.herkunft.name, e.herkunftId,
        e.herkunftName, e.herkunftEintragId)
  }

  /**
   * Title and author are stored exactly as given, without trimming.
   */
  private val __insertAdapterOfKochbuch = adapter<Kochbuch>(
      "INSERT OR ABORT INTO `kochbuecher` (`id`,`titel`,`autor`,`coverPfad`,`erstelltAm`) VALUES (nullif(?, 0),?,?,?,?)") { s, e ->
    s.bindAll(e.id, e.titel, e.autor, e.coverPfad, e.erstelltAm)
  }

  /**
   * Food blogs are later matched by exact url in findFoodblogId.
   */
  private val __insertAdapterOfFoodblog = adapter<Foodblog>(
      "INSERT OR ABORT INTO `foodblogs` (`id`,`name`,`url`,`beschreibung`,`bildPfad`,`erstelltAm`) VALUES (nullif(?, 0),?,?,?,?,?)") { s, e ->
    s.bindAll(e.id, e.name, e.url, e.beschreibung, e.bildPfad, e.erstelltAm)
  }

  /**
   * Binds through rezeptWerte, the same sixteen-value array updateRezept spreads. A new recipe
   * column therefore has to be added to this column list, to the UPDATE statement and to
   * rezeptWerte at the same position.
   */
  private val __insertAdapterOfRezept = adapter<Rezept>(
      "INSERT OR ABORT INTO `rezepte` (`id`,`name`,`personen`,`fotoPfad`,`zubereitung`,`urteil`,`quelle`,`kochbuchId`,`buchSeite`,`notiz`,`foodblogId`,`originalUrl`,`rezeptMengeText`,`rezeptMengeWert`,`rezeptMengeEinheit`,`erstelltAm`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)") { s, e ->
    s.bindAll(*rezeptWerte(e))
  }

  /**
   * reihenfolge is bound from an Int and narrowed back with toInt on reading.
   */
  private val __insertAdapterOfRezeptzutat = adapter<Rezeptzutat>(
      "INSERT OR ABORT INTO `rezeptzutaten` (`id`,`rezeptId`,`menge`,`bezeichnung`,`reihenfolge`) VALUES (nullif(?, 0),?,?,?,?)") { s, e ->
    s.bindAll(e.id, e.rezeptId, e.menge, e.bezeichnung, e.reihenfolge)
  }

  /**
   * geplanterTag may be null and then binds NULL; the reader keeps it nullable.
   */
  private val __insertAdapterOfRezeptplanung = adapter<Rezeptplanung>(
      "INSERT OR ABORT INTO `rezeptplanungen` (`id`,`rezeptId`,`personen`,`tage`,`geplanterTag`,`erstelltAm`) VALUES (nullif(?, 0),?,?,?,?,?)") { s, e ->
    s.bindAll(e.id, e.rezeptId, e.personen, e.tage, e.geplanterTag, e.erstelltAm)
  }

  /**
   * geplanterTag is a non-null day value here and is read back with long, not longOrNull.
   */
  private val __insertAdapterOfFreierKalendereintrag = adapter<FreierKalendereintrag>(
      "INSERT OR ABORT INTO `freieKalendereintraege` (`id`,`titel`,`geplanterTag`,`erstelltAm`) VALUES (nullif(?, 0),?,?,?)") { s, e ->
    s.bindAll(e.id, e.titel, e.geplanterTag, e.erstelltAm)
  }

  // --- flows ---------------------------------------------------------------------------------

  public override fun observeAktuelleEinkaufsliste(): Flow<EinkaufslisteMitPositionen?> =
      createFlow(__db, true, arrayOf("einkaufslisten", "einkaufspositionen")) { _connection ->
        _connection.einkaufslistenMitPositionen(OFFENE_LISTE).firstOrNull()
      }

  /**
   * Both flows that read lists with their items pass true to createFlow, so the list query and the
   * item query inside einkaufslistenMitPositionen run in one read transaction and see the same
   * state. Both tables are named, so a change to items alone also re-emits. Finished lists come
   * newest first by beendetAm, with id breaking ties.
   */
  public override fun observeAbgeschlosseneEinkaufslisten(): Flow<List<EinkaufslisteMitPositionen>> =
      createFlow(__db, true, arrayOf("einkaufslisten", "einkaufspositionen")) { _connection ->
        _connection.einkaufslistenMitPositionen(
            "SELECT * FROM einkaufslisten WHERE status = 'ABGESCHLOSSEN' ORDER BY beendetAm DESC, id DESC")
      }

  /**
   * Single-table flows pass false because one SELECT needs no transaction. Oldest reminders come
   * first, with id ordering those that share a timestamp.
   */
  public override fun observeVormerkungen(): Flow<List<Vormerkung>> =
      createFlow(__db, false, arrayOf("vormerkungen")) { _connection ->
        _connection.rows("SELECT * FROM vormerkungen ORDER BY erstelltAm, id", ::vormerkung)
      }

  /**
   * All four tables are listed because rezepteMitZutaten reads all four; if one were left out, a
   * renamed cookbook, for example, would not re-emit the recipes that show it.
   */
  public override fun observeRezepte(): Flow<List<RezeptMitZutaten>> =
      createFlow(__db, true, arrayOf("rezepte", "rezeptzutaten", "kochbuecher", "foodblogs")) { _connection ->
        _connection.rezepteMitZutaten()
      }

  /**
   * In SQLite ascending order NULLs sort first, so plans without a geplanterTag lead the list,
   * followed by plans ordered by day, creation time and id.
   */
  public override fun observeRezeptplanungen(): Flow<List<Rezeptplanung>> =
      createFlow(__db, false, arrayOf("rezeptplanungen")) { _connection ->
        _connection.rows("SELECT * FROM rezeptplanungen ORDER BY geplanterTag, erstelltAm, id", ::rezeptplanung)
      }

  /**
   * Ordered by day, then creation time, then id, so entries on one day keep the order they were
   * created in.
   */
  public override fun observeFreieKalendereintraege(): Flow<List<FreierKalendereintrag>> =
      createFlow(__db, false, arrayOf("freieKalendereintraege")) { _connection ->
        _connection.rows("SELECT * FROM freieKalendereintraege ORDER BY geplanterTag, erstelltAm, id",
            ::freierKalendereintrag)
      }

  /**
   * Compared with the default binary collation, so upper case sorts before lower case: "Zimt"
   * comes before "apfel". Author and id break ties.
   */
  public override fun observeKochbuecher(): Flow<List<Kochbuch>> =
      createFlow(__db, false, arrayOf("kochbuecher")) { _connection ->
        _connection.rows("SELECT * FROM kochbuecher ORDER BY titel, autor, id", ::kochbuch)
      }

  /**
   * Ordered by name, with id keeping equal names stable.
   */
  public override fun observeFoodblogs(): Flow<List<Foodblog>> =
      createFlow(__db, false, arrayOf("foodblogs")) { _connection ->
        _connection.rows("SELECT * FROM foodblogs ORDER BY name, id", ::foodblog)
      }

  /**
   * The name is both the only column and the sort key.
   */
  public override fun observeKategorien(): Flow<List<Kategorie>> =
      createFlow(__db, false, arrayOf("kategorien")) { _connection ->
        _connection.rows("SELECT * FROM kategorien ORDER BY name", ::kategorie)
      }

  /**
   * The SELECT has no FROM and always yields exactly one row holding 0 or 1, so first() cannot
   * fail, and any non-zero value maps to true. Watching both tables makes the flag change as soon
   * as the first item or reminder appears or the last one is removed.
   */
  public override fun observeHasShoppingData(): Flow<Boolean> =
      createFlow(__db, false, arrayOf("einkaufspositionen", "vormerkungen")) { _connection ->
        _connection.rows("SELECT EXISTS(SELECT 1 FROM einkaufspositionen) OR EXISTS(SELECT 1 FROM vormerkungen)",
            { it.getLong(0) != 0L }).first()
      }

  /**
   * COLLATE NOCASE sorts "apfel" before "Birne" regardless of case, unlike the binary order used
   * for cookbooks. The price tables are watched as well, because a new price must re-emit its
   * product.
   */
  public override fun observeProdukte(): Flow<List<ProduktMitPreisen>> =
      createFlow(__db, true, arrayOf("produkte", "ladenpreise", "preiseintraege")) { _connection ->
        _connection.produkteMitPreisen("SELECT * FROM produkte ORDER BY name COLLATE NOCASE, id")
      }

  /**
   * When no product has this id, the relation list is empty and firstOrNull emits null.
   */
  public override fun observeProdukt(produktId: Long): Flow<ProduktMitPreisen?> =
      createFlow(__db, true, arrayOf("produkte", "ladenpreise", "preiseintraege")) { _connection ->
        _connection.produkteMitPreisen("SELECT * FROM produkte WHERE id = ?", produktId).firstOrNull()
      }

  // --- one-shot reads ------------------------------------------------------------------------

  public override suspend fun getProdukteSnapshot(): List<ProduktMitPreisen> = query {
    // Runs through query, a read-only transaction, so this three-query relation also reads one
    // consistent state. Products come in id order.
    it.produkteMitPreisen("SELECT * FROM produkte ORDER BY id")
  }

  /**
   * Snapshots sort by id, so unchanged data always comes back in the same order.
   */
  public override suspend fun getEinkaufslistenSnapshot(): List<Einkaufsliste> =
      readRows("SELECT * FROM einkaufslisten ORDER BY id", ::einkaufsliste)

  /**
   * Items are grouped by list, then by their position inside it, with id breaking ties.
   */
  public override suspend fun getEinkaufspositionenSnapshot(): List<Einkaufsposition> =
      readRows("SELECT * FROM einkaufspositionen ORDER BY einkaufslisteId, reihenfolge, id", ::einkaufsposition)

  public override suspend fun getVormerkungenSnapshot(): List<Vormerkung> =
      readRows("SELECT * FROM vormerkungen ORDER BY id", ::vormerkung)

  public override suspend fun getRezepteSnapshot(): List<Rezept> =
      readRows("SELECT * FROM rezepte ORDER BY id", ::rezept)

  public override suspend fun getKochbuecherSnapshot(): List<Kochbuch> =
      readRows("SELECT * FROM kochbuecher ORDER BY id", ::kochbuch)

  public override suspend fun getFoodblogsSnapshot(): List<Foodblog> =
      readRows("SELECT * FROM foodblogs ORDER BY id", ::foodblog)

  /**
   * Categories have no id column, so this snapshot is ordered by name.
   */
  public override suspend fun getKategorienSnapshot(): List<Kategorie> =
      readRows("SELECT * FROM kategorien ORDER BY name", ::kategorie)

  /**
   * Ingredients are grouped by recipe and kept in their reihenfolge, with id breaking ties.
   */
  public override suspend fun getRezeptzutatenSnapshot(): List<Rezeptzutat> =
      readRows("SELECT * FROM rezeptzutaten ORDER BY rezeptId, reihenfolge, id", ::rezeptzutat)

  public override suspend fun getRezeptplanungenSnapshot(): List<Rezeptplanung> =
      readRows("SELECT * FROM rezeptplanungen ORDER BY id", ::rezeptplanung)

  public override suspend fun getFreieKalendereintraegeSnapshot(): List<FreierKalendereintrag> =
      readRows("SELECT * FROM freieKalendereintraege ORDER BY id", ::freierKalendereintrag)

  /**
   * Uses the same query as the current-list flow; firstOrNull turns an empty result into null when
   * no such list exists.
   */
  public override suspend fun findOffeneEinkaufsliste(): Einkaufsliste? =
      readRows(OFFENE_LISTE, ::einkaufsliste).firstOrNull()

  /**
   * The spread binds the ids to the generated placeholders in order. Ids with no row are simply
   * missing from the result, and rows come back in id order whatever the order of the input list.
   */
  public override suspend fun findEinkaufspositionen(ids: List<Long>): List<Einkaufsposition> =
      readRows("SELECT * FROM einkaufspositionen WHERE id IN (${placeholders(ids)}) ORDER BY id",
          ::einkaufsposition, *ids.toTypedArray())

  /**
   * Returns every item carrying this grouping id; a grouping id no item carries yields an empty
   * list.
   */
  public override suspend fun findZusammenfassungsmitglieder(groupId: Long): List<Einkaufsposition> =
      readRows("SELECT * FROM einkaufspositionen WHERE zusammenfassungId = ? ORDER BY id", ::einkaufsposition, groupId)

  public override suspend fun findVormerkungen(ids: List<Long>): List<Vormerkung> =
      readRows("SELECT * FROM vormerkungen WHERE id IN (${placeholders(ids)}) ORDER BY id", ::vormerkung,
          *ids.toTypedArray())

  /**
   * No ORDER BY is given, so if several products share the barcode, LIMIT 1 returns whichever row
   * SQLite finds first.
   */
  public override suspend fun findProduktByBarcode(barcode: String): Produkt? =
      readRows("SELECT * FROM produkte WHERE barcode = ? LIMIT 1", ::produkt, barcode).firstOrNull()

  public override suspend fun findProdukt(produktId: Long): Produkt? =
      readRows("SELECT * FROM produkte WHERE id = ?", ::produkt, produktId).firstOrNull()

  /**
   * Serves as an existence check: it returns the stored name, or null when no category matches.
   */
  public override suspend fun findKategorieName(name: String): String? =
      readRows("SELECT name FROM kategorien WHERE name = ?", { it.getText(0) }, name).firstOrNull()

  /**
   * Returns the first row for this product and shop name, or null when there is none.
   */
  public override suspend fun findLadenpreis(produktId: Long, ladenName: String): Ladenpreis? =
      readRows("SELECT * FROM ladenpreise WHERE produktId = ? AND ladenName = ?", ::ladenpreis, produktId, ladenName)
          .firstOrNull()

  /**
   * Both arguments are trimmed before comparing, so "  Kochen " is looked up as "Kochen".
   */
  public override suspend fun findKochbuchId(titel: String, autor: String): Long? =
      readRows("SELECT id FROM kochbuecher WHERE titel = ? AND autor = ?", { it.getLong(0) }, titel.trim(),
          autor.trim()).firstOrNull()

  /**
   * The url must match exactly; no trimming or normalising is done.
   */
  public override suspend fun findFoodblogId(url: String): Long? =
      readRows("SELECT id FROM foodblogs WHERE url = ?", { it.getLong(0) }, url).firstOrNull()

  /**
   * MAX over no rows still yields one row holding NULL, which maps to null, so first() is safe.
   * With items at positions 0, 1 and 4 it returns 4. The value is read as Long and narrowed to
   * Int.
   */
  public override suspend fun hoechsteReihenfolge(einkaufslisteId: Long): Int? =
      readRows("SELECT MAX(reihenfolge) FROM einkaufspositionen WHERE einkaufslisteId = ?",
          { if (it.isNull(0)) null else it.getLong(0).toInt() }, einkaufslisteId).first()

  /**
   * Counts only items not yet bought, because gekauft is stored as 0 or 1.
   */
  public override suspend fun countOffenePositionenMitProdukt(einkaufslisteId: Long, produktId: Long): Int =
      count("SELECT COUNT(*) FROM einkaufspositionen WHERE einkaufslisteId = ? AND produktId = ? AND gekauft = 0",
          einkaufslisteId, produktId)

  /**
   * Counts the reminders that still point at this product.
   */
  public override suspend fun countVormerkungenMitProdukt(produktId: Long): Int =
      count("SELECT COUNT(*) FROM vormerkungen WHERE produktId = ?", produktId)

  /**
   * Counts items on this list that came from the given recipe ingredient; 'REZEPT' must equal the
   * name herkunft is stored under.
   */
  public override suspend fun countPositionenMitRezeptzutat(einkaufslisteId: Long, rezeptzutatId: Long): Int =
      count("SELECT COUNT(*) FROM einkaufspositionen WHERE einkaufslisteId = ? AND herkunft = 'REZEPT' AND herkunftEintragId = ?",
          einkaufslisteId, rezeptzutatId)

  /**
   * Counts recipes whose kochbuchId points at this cookbook.
   */
  public override suspend fun countRezepteFuerKochbuch(kochbuchId: Long): Int =
      count("SELECT COUNT(*) FROM rezepte WHERE kochbuchId = ?", kochbuchId)

  // --- inserts ---------------------------------------------------------------------------------

  public override suspend fun insertEinkaufsliste(einkaufsliste: Einkaufsliste): Long =
      insert(__insertAdapterOfEinkaufsliste, einkaufsliste)

  /**
   * The Long-returning inserts return the row id SQLite reports for the new row, which is the
   * given id when it was non-zero.
   */
  public override suspend fun insertEinkaufsposition(einkaufsposition: Einkaufsposition): Long =
      insert(__insertAdapterOfEinkaufsposition, einkaufsposition)

  public override suspend fun insertVormerkung(vormerkung: Vormerkung): Long =
      insert(__insertAdapterOfVormerkung, vormerkung)

  /**
   * Returns nothing; the row id from insert is not passed on.
   */
  public override suspend fun insertKategorie(kategorie: Kategorie) {
    insert(__insertAdapterOfKategorie, kategorie)
  }

  public override suspend fun insertProdukt(produkt: Produkt): Long = insert(__insertAdapterOfProdukt, produkt)

  public override suspend fun insertLadenpreis(ladenpreis: Ladenpreis): Long =
      insert(__insertAdapterOfLadenpreis, ladenpreis)

  public override suspend fun insertPreiseintrag(preiseintrag: Preiseintrag): Long =
      insert(__insertAdapterOfPreiseintrag, preiseintrag)

  public override suspend fun insertKochbuch(kochbuch: Kochbuch): Long = insert(__insertAdapterOfKochbuch, kochbuch)

  public override suspend fun insertFoodblog(foodblog: Foodblog): Long = insert(__insertAdapterOfFoodblog, foodblog)

  public override suspend fun insertRezept(rezept: Rezept): Long = insert(__insertAdapterOfRezept, rezept)

  public override suspend fun insertRezeptzutat(rezeptzutat: Rezeptzutat): Long =
      insert(__insertAdapterOfRezeptzutat, rezeptzutat)

  public override suspend fun insertRezeptplanung(rezeptplanung: Rezeptplanung): Long =
      insert(__insertAdapterOfRezeptplanung, rezeptplanung)

  /**
   * Uses the same insert helper as the other entities despite its different name.
   */
  public override suspend fun freienKalendereintragHinzufuegen(eintrag: FreierKalendereintrag): Long =
      insert(__insertAdapterOfFreierKalendereintrag, eintrag)

  // --- updates and deletes ---------------------------------------------------------------------

  public override suspend fun updateProdukt(produkt: Produkt) {
    // Every editable column is overwritten and id only selects the row; an id with no row changes
    // nothing and raises no error.
    write("UPDATE produkte SET name = ?, untertitel = ?, menge = ?, mengeWert = ?, mengeneinheit = ?, barcode = ?, fotoPfad = ?, urteil = ?, notiz = ?, kategorie = ? WHERE id = ?",
        produkt.name, produkt.untertitel, produkt.menge, produkt.mengeWert, produkt.mengeneinheit?.name,
        produkt.barcode, produkt.fotoPfad, produkt.urteil.name, produkt.notiz, produkt.kategorie, produkt.id)
  }

  public override suspend fun updateRezept(rezept: Rezept) {
    // The SET list reuses rezeptWerte, so id = ? is set to the recipe's own id and the trailing
    // rezept.id fills the WHERE, giving 17 bound values for 17 placeholders.
    write("UPDATE rezepte SET id = ?, name = ?, personen = ?, fotoPfad = ?, zubereitung = ?, urteil = ?, quelle = ?, kochbuchId = ?, buchSeite = ?, notiz = ?, foodblogId = ?, originalUrl = ?, rezeptMengeText = ?, rezeptMengeWert = ?, rezeptMengeEinheit = ?, erstelltAm = ? WHERE id = ?",
        *rezeptWerte(rezept), rezept.id)
  }

  public override suspend fun updateKochbuch(kochbuch: Kochbuch) {
    // erstelltAm is not in the SET list, so editing keeps the original creation time.
    write("UPDATE kochbuecher SET titel = ?, autor = ?, coverPfad = ? WHERE id = ?", kochbuch.titel, kochbuch.autor,
        kochbuch.coverPfad, kochbuch.id)
  }

  public override suspend fun updateFoodblog(foodblog: Foodblog) {
    // erstelltAm is likewise kept on edit.
    write("UPDATE foodblogs SET name = ?, url = ?, beschreibung = ?, bildPfad = ? WHERE id = ?", foodblog.name,
        foodblog.url, foodblog.beschreibung, foodblog.bildPfad, foodblog.id)
  }

  public override suspend fun updateEinkaufspositionTexte(id: Long, menge: String, bezeichnung: String) {
    write("UPDATE einkaufspositionen SET menge = ?, bezeichnung = ? WHERE id = ?", menge, bezeichnung, id)
  }

  public override suspend fun updateZusammenfassung(ids: List<Long>, groupId: Long?, name: String?, menge: String?) {
    // The three SET values come first and the ids after them, matching placeholder order. Passing
    // null for groupId, name and menge binds NULL to all three columns of the listed items.
    write("UPDATE einkaufspositionen SET zusammenfassungId = ?, zusammenfassungName = ?, zusammenfassungMenge = ? WHERE id IN (${placeholders(ids)})",
        groupId, name, menge, *ids.toTypedArray())
  }

  public override suspend fun updateZusammenfassungTexte(groupId: Long, menge: String, name: String) {
    // Changes the shared text of a group on every item that carries its id.
    write("UPDATE einkaufspositionen SET zusammenfassungMenge = ?, zusammenfassungName = ? WHERE zusammenfassungId = ?",
        menge, name, groupId)
  }

  public override suspend fun updateEinkaufslisteStatus(id: Long, status: EinkaufslisteStatus, beendetAm: Long?) {
    // A null beendetAm writes NULL and clears the end time.
    write("UPDATE einkaufslisten SET status = ?, beendetAm = ? WHERE id = ?", status.name, beendetAm, id)
  }

  public override suspend fun einkaufspositionenGekauftSetzen(ids: List<Long>, gekauft: Boolean) {
    // bindAll binds true as 1 and false as 0, the values the reader and the gekauft = 0 count
    // compare against.
    write("UPDATE einkaufspositionen SET gekauft = ? WHERE id IN (${placeholders(ids)})", gekauft, *ids.toTypedArray())
  }

  public override suspend fun updateVormerkungTexte(id: Long, menge: String, bezeichnung: String) {
    write("UPDATE vormerkungen SET menge = ?, bezeichnung = ? WHERE id = ?", menge, bezeichnung, id)
  }

  /**
   * Returns the changed row count: 1 when the recipe exists, has FOODBLOG as its source and the
   * blog exists, and 0 otherwise, so the caller can tell a refused link from a done one.
   * foodblogId is bound twice, once for SET and once for the EXISTS check.
   */
  public override suspend fun rezeptFoodblogZuordnen(rezeptId: Long, foodblogId: Long): Int =
      write("UPDATE rezepte SET foodblogId = ? WHERE id = ? AND quelle = 'FOODBLOG' AND EXISTS (SELECT 1 FROM foodblogs WHERE id = ?)",
          foodblogId, rezeptId, foodblogId)

  public override suspend fun rezeptplanungPersonenAktualisieren(planungId: Long, personen: Int) {
    write("UPDATE rezeptplanungen SET personen = ? WHERE id = ?", personen, planungId)
  }

  public override suspend fun rezeptplanungTagAktualisieren(planungId: Long, epochDay: Long?) {
    // A null epochDay writes NULL, leaving the plan without a day.
    write("UPDATE rezeptplanungen SET geplanterTag = ? WHERE id = ?", epochDay, planungId)
  }

  public override suspend fun rezeptplanungTageAktualisieren(planungId: Long, tage: Int) {
    write("UPDATE rezeptplanungen SET tage = ? WHERE id = ?", tage, planungId)
  }

  /**
   * Renames one shop row in place; its price entries keep pointing at it by id.
   */
  public override suspend fun updateLadenName(ladenpreisId: Long, ladenName: String) {
    write("UPDATE ladenpreise SET ladenName = ? WHERE id = ?", ladenName, ladenpreisId)
  }

  public override suspend fun clearProduktVerweise(produktId: Long) {
    // Detaches items and reminders from the product and keeps them as rows with no product. The
    // two updates are separate write calls, so they are atomic only inside an enclosing
    // transaction.
    write("UPDATE einkaufspositionen SET produktId = NULL WHERE produktId = ?", produktId)
    write("UPDATE vormerkungen SET produktId = NULL WHERE produktId = ?", produktId)
  }

  public override suspend fun clearFoodblogVerweise(foodblogId: Long) {
    // Recipes that used this blog keep their rows with foodblogId set to NULL.
    write("UPDATE rezepte SET foodblogId = NULL WHERE foodblogId = ?", foodblogId)
  }

  public override suspend fun einkaufspositionenLoeschenOhneGruppen(ids: List<Long>) {
    // Deletes just the listed rows and touches no other item.
    write("DELETE FROM einkaufspositionen WHERE id IN (${placeholders(ids)})", *ids.toTypedArray())
  }

  /**
   * The status filter keeps the open list out of reach: an id of a list that is not ABGESCHLOSSEN
   * is ignored, and the result counts only rows actually deleted.
   */
  public override suspend fun deleteAbgeschlosseneEinkaufslisten(ids: List<Long>): Int =
      write("DELETE FROM einkaufslisten WHERE status = 'ABGESCHLOSSEN' AND id IN (${placeholders(ids)})",
          *ids.toTypedArray())

  public override suspend fun deleteVormerkungen(ids: List<Long>) {
    write("DELETE FROM vormerkungen WHERE id IN (${placeholders(ids)})", *ids.toTypedArray())
  }

  public override suspend fun deleteRezeptzutatenFuerRezept(rezeptId: Long) {
    write("DELETE FROM rezeptzutaten WHERE rezeptId = ?", rezeptId)
  }

  public override suspend fun deleteRezept(rezeptId: Long) {
    write("DELETE FROM rezepte WHERE id = ?", rezeptId)
  }

  public override suspend fun rezeptplanungLoeschen(planungId: Long) {
    write("DELETE FROM rezeptplanungen WHERE id = ?", planungId)
  }

  public override suspend fun freienKalendereintragLoeschen(eintragId: Long) {
    write("DELETE FROM freieKalendereintraege WHERE id = ?", eintragId)
  }

  public override suspend fun kochbuchLoeschen(kochbuchId: Long) {
    write("DELETE FROM kochbuecher WHERE id = ?", kochbuchId)
  }

  public override suspend fun deleteFoodblog(foodblogId: Long) {
    write("DELETE FROM foodblogs WHERE id = ?", foodblogId)
  }

  public override suspend fun deleteProdukt(produktId: Long) {
    write("DELETE FROM produkte WHERE id = ?", produktId)
  }

  public override suspend fun ladenpreisLoeschen(ladenpreis: Ladenpreis) {
    // Only the id of the given shop row is used to find the row.
    write("DELETE FROM ladenpreise WHERE id = ?", ladenpreis.id)
  }

  /** Children first, so no foreign key is violated on the way. */
  public override suspend fun deleteAlleZeilen() {
    // A new table has to go into this list before every table it references. Each DELETE is its
    // own write call, so the sequence is atomic only when an enclosing transaction wraps it. Table
    // names come only from this fixed list.
    listOf("rezeptplanungen", "rezeptzutaten", "rezepte", "foodblogs", "kochbuecher", "freieKalendereintraege",
        "vormerkungen", "einkaufspositionen", "einkaufslisten", "preiseintraege", "ladenpreise", "produkte",
        "kategorien").forEach { write("DELETE FROM `$it`") }
  }

  // --- transactions ----------------------------------------------------------------------------

  public override suspend fun leereEinkaufslisteErstellen(): Long =
      performInTransactionSuspending(__db) { super.leereEinkaufslisteErstellen() }

  /**
   * Each override in this section runs the base class implementation inside
   * performInTransactionSuspending, so the reads and writes it makes through this DAO commit
   * together, or are rolled back together if it throws. The logic itself is in CatalogDao; only
   * the transaction boundary is added here.
   */
  public override suspend fun einkaufspositionHinzufuegen(menge: String, bezeichnung: String): Long =
      performInTransactionSuspending(__db) { super.einkaufspositionHinzufuegen(menge, bezeichnung) }

  public override suspend fun einkaufspositionenImportieren(positionen: List<EinkaufslistenImportPosition>): Int =
      performInTransactionSuspending(__db) { super.einkaufspositionenImportieren(positionen) }

  public override suspend fun einkaufspositionenLoeschen(ids: List<Long>) =
      performInTransactionSuspending(__db) { super.einkaufspositionenLoeschen(ids) }

  public override suspend fun einkaufspositionenZusammenfassen(ids: List<Long>, name: String) =
      performInTransactionSuspending(__db) { super.einkaufspositionenZusammenfassen(ids, name) }

  public override suspend fun einkaufspositionenZusammenfassungenSpeichern(
    zusammenfassungen: List<EinkaufspositionsZusammenfassung>,
  ) = performInTransactionSuspending(__db) { super.einkaufspositionenZusammenfassungenSpeichern(zusammenfassungen) }

  public override suspend fun vormerkungenUebernehmen(ids: List<Long>): Long =
      performInTransactionSuspending(__db) { super.vormerkungenUebernehmen(ids) }

  public override suspend fun einkaufStarten() = performInTransactionSuspending(__db) { super.einkaufStarten() }

  public override suspend fun einkaufBearbeiten() = performInTransactionSuspending(__db) { super.einkaufBearbeiten() }

  public override suspend fun einkaufBeenden() = performInTransactionSuspending(__db) { super.einkaufBeenden() }

  public override suspend fun verknuepftesProduktZurEinkaufslisteHinzufuegen(produkt: Produkt): Boolean =
      performInTransactionSuspending(__db) { super.verknuepftesProduktZurEinkaufslisteHinzufuegen(produkt) }

  public override suspend fun verknuepftesProduktVormerken(produkt: Produkt): Boolean =
      performInTransactionSuspending(__db) { super.verknuepftesProduktVormerken(produkt) }

  public override suspend fun rezeptZurEinkaufslisteHinzufuegen(rezept: Rezept, zutaten: List<Rezeptzutat>): Int =
      performInTransactionSuspending(__db) { super.rezeptZurEinkaufslisteHinzufuegen(rezept, zutaten) }

  public override suspend fun rezeptplanZurEinkaufslisteHinzufuegen(
    uebernahmen: List<RezeptEinkaufsuebernahme>,
    vormerkungIds: List<Long>,
  ): RezeptplanEinkaufsuebernahmeErgebnis =
      performInTransactionSuspending(__db) { super.rezeptplanZurEinkaufslisteHinzufuegen(uebernahmen, vormerkungIds) }

  public override suspend fun rezeptSpeichern(rezept: Rezept, zutaten: List<Rezeptzutat>): Long =
      performInTransactionSuspending(__db) { super.rezeptSpeichern(rezept, zutaten) }

  public override suspend fun rezeptplanungenHinzufuegen(rezeptIds: List<Long>, ersterPlanungstag: Long): Int =
      performInTransactionSuspending(__db) { super.rezeptplanungenHinzufuegen(rezeptIds, ersterPlanungstag) }

  public override suspend fun rezeptplanungTauschen(planungId: Long, epochDay: Long): Boolean =
      performInTransactionSuspending(__db) { super.rezeptplanungTauschen(planungId, epochDay) }

  public override suspend fun rezeptplanungEinfuegen(planungId: Long, epochDay: Long): Boolean =
      performInTransactionSuspending(__db) { super.rezeptplanungEinfuegen(planungId, epochDay) }

  public override suspend fun kochbuchSpeichern(kochbuch: Kochbuch): Long =
      performInTransactionSuspending(__db) { super.kochbuchSpeichern(kochbuch) }

  public override suspend fun foodblogSpeichern(foodblog: Foodblog): Long =
      performInTransactionSuspending(__db) { super.foodblogSpeichern(foodblog) }

  public override suspend fun foodblogLoeschen(foodblogId: Long) =
      performInTransactionSuspending(__db) { super.foodblogLoeschen(foodblogId) }

  public override suspend fun neuesProdukt(
    produkt: Produkt,
    kategorieName: String?,
    ladenName: String?,
    betrag: BigDecimal?,
    datum: LocalDate,
  ): Long = performInTransactionSuspending(__db) { super.neuesProdukt(produkt, kategorieName, ladenName, betrag, datum) }

  public override suspend fun preisHinzufuegen(produktId: Long, ladenName: String, betrag: BigDecimal, datum: LocalDate) =
      performInTransactionSuspending(__db) { super.preisHinzufuegen(produktId, ladenName, betrag, datum) }

  public override suspend fun produktSpeichern(
    produkt: Produkt,
    name: String,
    mengeWert: String?,
    mengeneinheit: Mengeneinheit?,
    barcode: String?,
    fotoPfad: String?,
    urteil: Urteil,
    notiz: String,
    kategorieName: String?,
  ) = performInTransactionSuspending(__db) {
    super.produktSpeichern(produkt, name, mengeWert, mengeneinheit, barcode, fotoPfad, urteil, notiz, kategorieName)
  }

  public override suspend fun produktLoeschen(produkt: Produkt) =
      performInTransactionSuspending(__db) { super.produktLoeschen(produkt) }

  public override suspend fun alleDatenLoeschen() = performInTransactionSuspending(__db) { super.alleDatenLoeschen() }

  public override suspend fun datenErsetzen(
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
    freieKalendereintraege: List<FreierKalendereintrag>,
  ) = performInTransactionSuspending(__db) {
    // Because the whole replacement is one transaction, a failure part way through leaves the
    // previous data in place instead of a half-written set.
    super.datenErsetzen(kategorien, produkte, ladenpreise, preiseintraege, einkaufslisten, einkaufspositionen,
        vormerkungen, kochbuecher, foodblogs, rezepte, rezeptzutaten, rezeptplanungen, freieKalendereintraege)
  }

  public override suspend fun auswahldatenErgaenzen(
    kategorien: List<Kategorie>,
    produkte: List<Produkt>,
    ladenpreise: List<Ladenpreis>,
    preiseintraege: List<Preiseintrag>,
    kochbuecher: List<Kochbuch>,
    foodblogs: List<Foodblog>,
    rezepte: List<Rezept>,
    rezeptzutaten: List<Rezeptzutat>,
  ): AuswahlImportErgebnis = performInTransactionSuspending(__db) {
    // The same single transaction applies when data is merged in, so either every list is merged
    // or none is.
    super.auswahldatenErgaenzen(kategorien, produkte, ladenpreise, preiseintraege, kochbuecher, foodblogs, rezepte,
        rezeptzutaten)
  }

  // --- relations -------------------------------------------------------------------------------

  private fun SQLiteConnection.einkaufslistenMitPositionen(sql: String): List<EinkaufslisteMitPositionen> {
    // Loads the lists first, then all their items with one IN query instead of one query per list,
    // and pairs them in memory.
    val listen = rows(sql, ::einkaufsliste)
    // Returning early also keeps the second query from being built with no ids.
    if (listen.isEmpty()) return emptyList()
    val ids = listen.map { it.id }
    // groupBy keeps items in the order SQLite returned them and keys them by list id.
    val positionen = rows("SELECT * FROM einkaufspositionen WHERE einkaufslisteId IN (${placeholders(ids)})",
        ::einkaufsposition, *ids.toTypedArray()).groupBy { it.einkaufslisteId }
    // Lists keep the order of the caller's SQL, and a list without items gets an empty list from
    // orEmpty.
    return listen.map { EinkaufslisteMitPositionen(it, positionen[it.id].orEmpty()) }
  }

  /**
   * Runs the caller's product query with its arguments, then joins shop rows and their price
   * entries in memory.
   */
  private fun SQLiteConnection.produkteMitPreisen(sql: String, vararg args: Any?): List<ProduktMitPreisen> {
    val produkte = rows(sql, ::produkt, *args)
    // Reads every price entry, not only those of the selected products, and groups them by
    // shop-row id.
    val eintraege = rows("SELECT * FROM preiseintraege", ::preiseintrag).groupBy { it.ladenpreisId }
    // Shop rows come sorted by shop name, and groupBy keeps that order per product, so each
    // product's shops are listed alphabetically; a shop row with no entries gets an empty history.
    val laeden = rows("SELECT * FROM ladenpreise ORDER BY ladenName, id", ::ladenpreis)
        .map { LadenpreisMitVerlauf(it, eintraege[it.id].orEmpty()) }
        .groupBy { it.ladenpreis.produktId }
    // A product without shop rows gets an empty list, not null.
    return produkte.map { ProduktMitPreisen(it, laeden[it.id].orEmpty()) }
  }

  private fun SQLiteConnection.rezepteMitZutaten(): List<RezeptMitZutaten> {
    // All side tables are loaded whole and keyed in memory; associateBy keeps one entry per id.
    val zutaten = rows("SELECT * FROM rezeptzutaten", ::rezeptzutat).groupBy { it.rezeptId }
    val kochbuecher = rows("SELECT * FROM kochbuecher", ::kochbuch).associateBy { it.id }
    val foodblogs = rows("SELECT * FROM foodblogs", ::foodblog).associateBy { it.id }
    return rows("SELECT * FROM rezepte ORDER BY name COLLATE NOCASE, id", ::rezept).map {
      // A null kochbuchId or foodblogId, or one whose row does not exist, yields null for that
      // side.
      RezeptMitZutaten(it, kochbuecher[it.kochbuchId], zutaten[it.id].orEmpty(), foodblogs[it.foodblogId])
    }
  }

  // --- row readers -----------------------------------------------------------------------------

  private fun SQLiteStatement.column(name: String): Int = getColumnIndexOrThrow(this, name)

  /**
   * Columns are looked up by name on every call, so readers work with SELECT * whatever the column
   * order; getColumnIndexOrThrow throws when a name is missing from the result.
   */
  private fun SQLiteStatement.long(name: String): Long = getLong(column(name))

  /**
   * The OrNull variants test isNull first and return null for SQL NULL instead of reading a value.
   */
  private fun SQLiteStatement.longOrNull(name: String): Long? = column(name).let { if (isNull(it)) null else getLong(it) }

  private fun SQLiteStatement.text(name: String): String = getText(column(name))

  private fun SQLiteStatement.textOrNull(name: String): String? = column(name).let { if (isNull(it)) null else getText(it) }

  private fun kategorie(s: SQLiteStatement) = Kategorie(s.text("name"))

  /**
   * Enum columns go through valueOf, which throws IllegalArgumentException for a stored name with
   * no matching constant; rows closes its statement before that error propagates.
   */
  private fun produkt(s: SQLiteStatement) = Produkt(
      id = s.long("id"),
      name = s.text("name"),
      untertitel = s.text("untertitel"),
      menge = s.text("menge"),
      mengeWert = s.textOrNull("mengeWert"),
      mengeneinheit = s.textOrNull("mengeneinheit")?.let(Mengeneinheit::valueOf),
      barcode = s.textOrNull("barcode"),
      fotoPfad = s.text("fotoPfad"),
      urteil = Urteil.valueOf(s.text("urteil")),
      notiz = s.text("notiz"),
      kategorie = s.textOrNull("kategorie"),
  )

  private fun ladenpreis(s: SQLiteStatement) =
      Ladenpreis(id = s.long("id"), produktId = s.long("produktId"), ladenName = s.text("ladenName"))

  /**
   * betrag is parsed from its stored plain text, so the scale survives: "1.50" comes back with two
   * decimals. datum is rebuilt from its epoch-day count.
   */
  private fun preiseintrag(s: SQLiteStatement) = Preiseintrag(
      id = s.long("id"),
      ladenpreisId = s.long("ladenpreisId"),
      betrag = BigDecimal(s.text("betrag")),
      datum = LocalDate.ofEpochDay(s.long("datum")),
      mengeWert = s.textOrNull("mengeWert"),
      mengeneinheit = s.textOrNull("mengeneinheit")?.let(Mengeneinheit::valueOf),
      erfasstAm = s.long("erfasstAm"),
  )

  private fun einkaufsliste(s: SQLiteStatement) = Einkaufsliste(
      id = s.long("id"),
      status = EinkaufslisteStatus.valueOf(s.text("status")),
      erstelltAm = s.long("erstelltAm"),
      beendetAm = s.longOrNull("beendetAm"),
  )

  /**
   * gekauft is true for any non-zero value, and reihenfolge is read as Long and narrowed to Int.
   */
  private fun einkaufsposition(s: SQLiteStatement) = Einkaufsposition(
      id = s.long("id"),
      einkaufslisteId = s.long("einkaufslisteId"),
      menge = s.text("menge"),
      bezeichnung = s.text("bezeichnung"),
      reihenfolge = s.long("reihenfolge").toInt(),
      gekauft = s.long("gekauft") != 0L,
      produktId = s.longOrNull("produktId"),
      herkunft = EinkaufspositionHerkunft.valueOf(s.text("herkunft")),
      herkunftId = s.longOrNull("herkunftId"),
      herkunftName = s.textOrNull("herkunftName"),
      herkunftEintragId = s.longOrNull("herkunftEintragId"),
      zusammenfassungId = s.longOrNull("zusammenfassungId"),
      zusammenfassungName = s.textOrNull("zusammenfassungName"),
      zusammenfassungMenge = s.textOrNull("zusammenfassungMenge"),
  )

  private fun vormerkung(s: SQLiteStatement) = Vormerkung(
      id = s.long("id"),
      menge = s.text("menge"),
      bezeichnung = s.text("bezeichnung"),
      erstelltAm = s.long("erstelltAm"),
      produktId = s.longOrNull("produktId"),
      herkunft = EinkaufspositionHerkunft.valueOf(s.text("herkunft")),
      herkunftId = s.longOrNull("herkunftId"),
      herkunftName = s.textOrNull("herkunftName"),
      herkunftEintragId = s.longOrNull("herkunftEintragId"),
  )

  private fun kochbuch(s: SQLiteStatement) = Kochbuch(
      id = s.long("id"),
      titel = s.text("titel"),
      autor = s.text("autor"),
      coverPfad = s.text("coverPfad"),
      erstelltAm = s.long("erstelltAm"),
  )

  private fun foodblog(s: SQLiteStatement) = Foodblog(
      id = s.long("id"),
      name = s.text("name"),
      url = s.text("url"),
      beschreibung = s.text("beschreibung"),
      bildPfad = s.text("bildPfad"),
      erstelltAm = s.long("erstelltAm"),
  )

  /**
   * urteil is nullable for recipes, unlike for products, so a NULL column gives a recipe with
   * urteil null; rezeptMengeWert is also nullable and narrowed to Int.
   */
  private fun rezept(s: SQLiteStatement) = Rezept(
      id = s.long("id"),
      name = s.text("name"),
      personen = s.long("personen").toInt(),
      fotoPfad = s.text("fotoPfad"),
      zubereitung = s.text("zubereitung"),
      urteil = s.textOrNull("urteil")?.let(Urteil::valueOf),
      quelle = RezeptQuelle.valueOf(s.text("quelle")),
      kochbuchId = s.longOrNull("kochbuchId"),
      buchSeite = s.text("buchSeite"),
      notiz = s.text("notiz"),
      foodblogId = s.longOrNull("foodblogId"),
      originalUrl = s.text("originalUrl"),
      rezeptMengeText = s.text("rezeptMengeText"),
      rezeptMengeWert = s.longOrNull("rezeptMengeWert")?.toInt(),
      rezeptMengeEinheit = s.text("rezeptMengeEinheit"),
      erstelltAm = s.long("erstelltAm"),
  )

  /**
   * The order must follow both the column list of the recipe INSERT and the SET list of
   * updateRezept, since both spread this array and a shifted position would write values into the
   * wrong columns. Enums go out by name, and urteil as null when absent.
   */
  private fun rezeptWerte(e: Rezept): Array<Any?> = arrayOf(e.id, e.name, e.personen, e.fotoPfad, e.zubereitung,
      e.urteil?.name, e.quelle.name, e.kochbuchId, e.buchSeite, e.notiz, e.foodblogId, e.originalUrl,
      e.rezeptMengeText, e.rezeptMengeWert, e.rezeptMengeEinheit, e.erstelltAm)

  private fun rezeptzutat(s: SQLiteStatement) = Rezeptzutat(
      id = s.long("id"),
      rezeptId = s.long("rezeptId"),
      menge = s.text("menge"),
      bezeichnung = s.text("bezeichnung"),
      reihenfolge = s.long("reihenfolge").toInt(),
  )

  /**
   * geplanterTag stays nullable for plans, unlike for free calendar entries.
   */
  private fun rezeptplanung(s: SQLiteStatement) = Rezeptplanung(
      id = s.long("id"),
      rezeptId = s.long("rezeptId"),
      personen = s.long("personen").toInt(),
      tage = s.long("tage").toInt(),
      geplanterTag = s.longOrNull("geplanterTag"),
      erstelltAm = s.long("erstelltAm"),
  )

  private fun freierKalendereintrag(s: SQLiteStatement) = FreierKalendereintrag(
      id = s.long("id"),
      titel = s.text("titel"),
      geplanterTag = s.long("geplanterTag"),
      erstelltAm = s.long("erstelltAm"),
  )

  // --- statement helpers -----------------------------------------------------------------------

  private fun SQLiteStatement.bindAll(vararg values: Any?) {
    // SQLite parameters are 1-based, hence index + 1: bindAll(5L, null, true) binds ?1 = 5, ?2 =
    // NULL and ?3 = 1.
    values.forEachIndexed { index, value ->
      when (value) {
        // Anything that is not null, Boolean, Int or Long is bound as the text of toString, so
        // enums and BigDecimal are converted by the callers first to control the stored text.
        null -> bindNull(index + 1)
        is Boolean -> bindLong(index + 1, if (value) 1L else 0L)
        is Int -> bindLong(index + 1, value.toLong())
        is Long -> bindLong(index + 1, value)
        else -> bindText(index + 1, value.toString())
      }
    }
  }

  /**
   * Prepares the SQL, binds the arguments, steps until no row is left and hands each row to read
   * while the statement is positioned on it, collecting the results in order.
   */
  private fun <T> SQLiteConnection.rows(sql: String, read: (SQLiteStatement) -> T, vararg args: Any?): List<T> {
    val _stmt: SQLiteStatement = prepare(sql)
    try {
      _stmt.bindAll(*args)
      val _result: MutableList<T> = mutableListOf()
      while (_stmt.step()) {
        _result.add(read(_stmt))
      }
      return _result
    } finally {
      // Closing in finally releases the statement even when binding or a reader throws.
      _stmt.close()
    }
  }

  /**
   * Read-only and inside a transaction, so a block that runs several queries sees one state.
   */
  private suspend fun <R> query(block: (SQLiteConnection) -> R): R = performSuspending(__db, true, true, block)

  private suspend fun <T> readRows(sql: String, read: (SQLiteStatement) -> T, vararg args: Any?): List<T> =
      query { it.rows(sql, read, *args) }

  /**
   * COUNT(*) always returns exactly one row, so first() is safe.
   */
  private suspend fun count(sql: String, vararg args: Any?): Int = readRows(sql, { it.getLong(0).toInt() }, *args).first()

  /** Runs one changing statement and returns how many rows it changed. */
  private suspend fun write(sql: String, vararg args: Any?): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    // The count is taken right after step on the same connection, so it reflects this statement: 0
    // for an UPDATE whose WHERE matched nothing.
    try {
      _stmt.bindAll(*args)
      // One step runs the changing statement to completion, as it returns no rows.
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs the adapter's INSERT on a write connection and returns the row id of the new row.
   */
  private suspend fun <T> insert(adapter: EntityInsertAdapter<T>, entity: T): Long =
      performSuspending(__db, false, true) { _connection -> adapter.insertAndReturnId(_connection, entity) }

  /**
   * Builds the EntityInsertAdapter that each insert field above holds, with the given SQL as its
   * query.
   */
  private fun <T> adapter(sql: String, bind: (SQLiteStatement, T) -> Unit): EntityInsertAdapter<T> =
      object : EntityInsertAdapter<T>() {
        protected override fun createQuery(): String = sql

        protected override fun bind(statement: SQLiteStatement, entity: T) = bind(statement, entity)
      }

  /**
   * Emits one ? per element joined by commas, so three ids give "?,?,?".
   */
  private fun placeholders(values: List<*>): String = values.joinToString(",") { "?" }

  public companion object {
    /**
     * Shared by the current-list flow and findOffeneEinkaufsliste, so both treat the same list as
     * open: the highest id whose status is not ABGESCHLOSSEN.
     */
    private const val OFFENE_LISTE: String =
        "SELECT * FROM einkaufslisten WHERE status <> 'ABGESCHLOSSEN' ORDER BY id DESC LIMIT 1"

    /**
     * Empty, since no Room type converter is used; every conversion is done inline by the readers
     * and bindAll.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
