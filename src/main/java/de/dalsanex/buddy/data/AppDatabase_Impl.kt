/*
 * Builds and checks the on-device SQLite schema for a Room database of products, store prices,
 * shopping lists, recipes, cookbooks, food blogs and meal plans, and hands out its single DAO. The
 * open delegate creates the thirteen tables with their indexes and foreign keys, turns on
 * foreign-key enforcement and change tracking each time a connection opens, and on open compares
 * every table against an expected description. The invalidation tracker, clearAllTables and
 * dropAllTables each carry their own list of table names, so a table added to the schema has to be
 * added to every one of those lists as well as to the creation and validation code.
 */
package de.dalsanex.buddy.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete database behind AppDatabase: the base class calls createOpenDelegate and
 * createInvalidationTracker while the database is being set up, and callers reach data only
 * through catalogDao(). Every schema detail here is written out twice, once as DDL in
 * createAllTables and once as the expected TableInfo in onValidateSchema, and the two must stay in
 * step or opening an existing file fails validation.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on first access and then reused, so every catalogDao() call returns the same
   * CatalogDao_Impl bound to this database; Kotlin's default lazy mode is synchronized, so two
   * threads asking at once still end up sharing one instance.
   */
  private val _catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }

  /**
   * Supplies the object the base class uses to create, migrate and validate the schema. It holds
   * no state of its own; all work goes through the connection passed to each callback.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 21 is the schema version passed to the base class. The first string is the identity
    // value that createAllTables also writes into room_master_table, and on open the base class
    // compares the stored value with it, so the two copies must be identical. The second string
    // goes to the legacy-identity slot.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(21,
        "841545c7f42159742b9adfa8e02669ad", "35637014295ed48a8bf9a3b899541075") {
      // Runs on a brand-new database file, and after dropAllTables when the schema is rebuilt.
      // Every statement uses IF NOT EXISTS, so running it a second time leaves existing tables and
      // their rows untouched.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The category name is the primary key with NOCASE collation, so "Obst" and "obst" count
        // as the same key and the second insert violates the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kategorien` (`name` TEXT NOT NULL COLLATE NOCASE, PRIMARY KEY(`name`))")
        // Products point at a category by its name rather than by a numeric id. ON DELETE SET NULL
        // means deleting a category clears the kategorie column on its products instead of
        // deleting them. The column is declared NOCASE like the parent key, so the two compare the
        // same way.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `produkte` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `untertitel` TEXT NOT NULL, `menge` TEXT NOT NULL, `mengeWert` TEXT, `mengeneinheit` TEXT, `barcode` TEXT, `fotoPfad` TEXT NOT NULL, `urteil` TEXT NOT NULL, `notiz` TEXT NOT NULL, `kategorie` TEXT COLLATE NOCASE, FOREIGN KEY(`kategorie`) REFERENCES `kategorien`(`name`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Unique barcodes: two products with barcode "123" conflict, but SQLite treats each NULL
        // as distinct, so any number of products may have no barcode.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_produkte_barcode` ON `produkte` (`barcode`)")
        // Lets SQLite find a category's products without a full table scan when the category is
        // deleted and SET NULL must update those rows.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_produkte_kategorie` ON `produkte` (`kategorie`)")
        // One row per product and store name, owned by the product: ON DELETE CASCADE removes
        // these rows when their product is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ladenpreise` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `produktId` INTEGER NOT NULL, `ladenName` TEXT NOT NULL COLLATE NOCASE, FOREIGN KEY(`produktId`) REFERENCES `produkte`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ladenpreise_produktId` ON `ladenpreise` (`produktId`)")
        // At most one row per product and store, compared without case through the column's NOCASE
        // collation, so adding "Markt" and then "markt" for product 7 hits the unique constraint.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ladenpreise_produktId_ladenName` ON `ladenpreise` (`produktId`, `ladenName`)")
        // Individual price records under a product-store row; betrag is stored as TEXT. The
        // cascade chains with the one above, so deleting a product removes its ladenpreise rows
        // and then all their preiseintraege.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `preiseintraege` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ladenpreisId` INTEGER NOT NULL, `betrag` TEXT NOT NULL, `datum` INTEGER NOT NULL, `mengeWert` TEXT, `mengeneinheit` TEXT, `erfasstAm` INTEGER NOT NULL, FOREIGN KEY(`ladenpreisId`) REFERENCES `ladenpreise`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_preiseintraege_ladenpreisId` ON `preiseintraege` (`ladenpreisId`)")
        // The two-column index serves queries that filter by ladenpreisId and sort or bound by
        // datum, for example the entries for one store price ordered by date.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_preiseintraege_ladenpreisId_datum` ON `preiseintraege` (`ladenpreisId`, `datum`)")
        // Shopping lists stand alone with no foreign keys; beendetAm is the only nullable
        // timestamp, while status and erstelltAm are required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `einkaufslisten` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` TEXT NOT NULL, `erstelltAm` INTEGER NOT NULL, `beendetAm` INTEGER)")
        // Positions belong to a list and are removed with it through the cascade on
        // einkaufslisteId. produktId, herkunftId, herkunftEintragId and zusammenfassungId are
        // plain nullable integers with no foreign key, so deleting a product or any other row they
        // name leaves these values as they were.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `einkaufspositionen` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `einkaufslisteId` INTEGER NOT NULL, `menge` TEXT NOT NULL, `bezeichnung` TEXT NOT NULL, `reihenfolge` INTEGER NOT NULL, `gekauft` INTEGER NOT NULL, `produktId` INTEGER, `herkunft` TEXT NOT NULL, `herkunftId` INTEGER, `herkunftName` TEXT, `herkunftEintragId` INTEGER, `zusammenfassungId` INTEGER, `zusammenfassungName` TEXT, `zusammenfassungMenge` TEXT, FOREIGN KEY(`einkaufslisteId`) REFERENCES `einkaufslisten`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Serves the foreign-key lookup when a list is deleted and the cascade has to find its
        // positions.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_einkaufspositionen_einkaufslisteId` ON `einkaufspositionen` (`einkaufslisteId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_einkaufspositionen_produktId` ON `einkaufspositionen` (`produktId`)")
        // Pending items not tied to any list. The table has no foreign keys, so its produktId and
        // herkunftId values are not checked against other tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vormerkungen` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `menge` TEXT NOT NULL, `bezeichnung` TEXT NOT NULL, `erstelltAm` INTEGER NOT NULL, `produktId` INTEGER, `herkunft` TEXT NOT NULL, `herkunftId` INTEGER, `herkunftName` TEXT, `herkunftEintragId` INTEGER)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vormerkungen_produktId` ON `vormerkungen` (`produktId`)")
        // coverPfad has a DEFAULT of '', so an insert that leaves the column out still meets NOT
        // NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kochbuecher` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `titel` TEXT NOT NULL COLLATE NOCASE, `autor` TEXT NOT NULL COLLATE NOCASE, `coverPfad` TEXT NOT NULL DEFAULT '', `erstelltAm` INTEGER NOT NULL)")
        // A cookbook is unique by title and author together; both columns are NOCASE, so the same
        // title by the same author in different letter case counts as a duplicate.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_kochbuecher_titel_autor` ON `kochbuecher` (`titel`, `autor`)")
        // Food blogs are unique by url alone, compared without case, so two entries whose urls
        // differ only in letter case collide.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `foodblogs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL COLLATE NOCASE, `url` TEXT NOT NULL COLLATE NOCASE, `beschreibung` TEXT NOT NULL DEFAULT '', `bildPfad` TEXT NOT NULL DEFAULT '', `erstelltAm` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_foodblogs_url` ON `foodblogs` (`url`)")
        // Recipes may point at a cookbook; ON DELETE SET NULL keeps the recipe when its cookbook
        // is deleted. foodblogId has an index but no foreign key, so deleting a blog does not
        // touch recipes that name it. quelle falls back to 'EIGENES_REZEPT' when an insert omits
        // it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rezepte` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `personen` INTEGER NOT NULL, `fotoPfad` TEXT NOT NULL DEFAULT '', `zubereitung` TEXT NOT NULL DEFAULT '', `urteil` TEXT, `quelle` TEXT NOT NULL DEFAULT 'EIGENES_REZEPT', `kochbuchId` INTEGER, `buchSeite` TEXT NOT NULL DEFAULT '', `notiz` TEXT NOT NULL DEFAULT '', `foodblogId` INTEGER, `originalUrl` TEXT NOT NULL DEFAULT '', `rezeptMengeText` TEXT NOT NULL DEFAULT '', `rezeptMengeWert` INTEGER, `rezeptMengeEinheit` TEXT NOT NULL DEFAULT '', `erstelltAm` INTEGER NOT NULL, FOREIGN KEY(`kochbuchId`) REFERENCES `kochbuecher`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_rezepte_kochbuchId` ON `rezepte` (`kochbuchId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_rezepte_foodblogId` ON `rezepte` (`foodblogId`)")
        // Ingredient lines of a recipe, deleted with the recipe through the cascade; reihenfolge
        // holds their display order.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rezeptzutaten` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rezeptId` INTEGER NOT NULL, `menge` TEXT NOT NULL, `bezeichnung` TEXT NOT NULL, `reihenfolge` INTEGER NOT NULL, FOREIGN KEY(`rezeptId`) REFERENCES `rezepte`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_rezeptzutaten_rezeptId` ON `rezeptzutaten` (`rezeptId`)")
        // Plans are deleted together with their recipe. tage defaults to 1 and geplanterTag may be
        // NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rezeptplanungen` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rezeptId` INTEGER NOT NULL, `personen` INTEGER NOT NULL, `tage` INTEGER NOT NULL DEFAULT 1, `geplanterTag` INTEGER, `erstelltAm` INTEGER NOT NULL, FOREIGN KEY(`rezeptId`) REFERENCES `rezepte`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Unique on rezeptId: a recipe can have at most one plan row, and a second insert for the
        // same recipe fails unless the insert uses a conflict strategy.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_rezeptplanungen_rezeptId` ON `rezeptplanungen` (`rezeptId`)")
        // Calendar entries that are not linked to a recipe; geplanterTag is required here, unlike
        // in rezeptplanungen.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `freieKalendereintraege` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `titel` TEXT NOT NULL, `geplanterTag` INTEGER NOT NULL, `erstelltAm` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_freieKalendereintraege_geplanterTag` ON `freieKalendereintraege` (`geplanterTag`)")
        // Bookkeeping table the base class reads when opening the file, to compare the stored
        // identity value with the one this class was built with.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id 42 together with INSERT OR REPLACE keeps this table at exactly one row,
        // overwriting the earlier value instead of adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '841545c7f42159742b9adfa8e02669ad')")
      }

      // Removes every schema table, for example when the base class rebuilds the database after a
      // destructive migration. room_master_table is not in the list, and IF EXISTS keeps the call
      // harmless when a table is already gone.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `kategorien`")
        connection.execSQL("DROP TABLE IF EXISTS `produkte`")
        connection.execSQL("DROP TABLE IF EXISTS `ladenpreise`")
        connection.execSQL("DROP TABLE IF EXISTS `preiseintraege`")
        connection.execSQL("DROP TABLE IF EXISTS `einkaufslisten`")
        connection.execSQL("DROP TABLE IF EXISTS `einkaufspositionen`")
        connection.execSQL("DROP TABLE IF EXISTS `vormerkungen`")
        connection.execSQL("DROP TABLE IF EXISTS `kochbuecher`")
        connection.execSQL("DROP TABLE IF EXISTS `foodblogs`")
        connection.execSQL("DROP TABLE IF EXISTS `rezepte`")
        connection.execSQL("DROP TABLE IF EXISTS `rezeptzutaten`")
        connection.execSQL("DROP TABLE IF EXISTS `rezeptplanungen`")
        connection.execSQL("DROP TABLE IF EXISTS `freieKalendereintraege`")
      }

      // No extra setup is needed after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before a migration runs. No table here is declared
      // as FTS, which is why the shadow-table map in createInvalidationTracker is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing to rebuild after a migration, since onPreMigrate removed no triggers that belong
      // to this schema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each of the thirteen tables in turn, builds the expected TableInfo from columns,
      // foreign keys and indexes, reads the real one from the connection and compares the two. The
      // first mismatch returns a failure right away, so later tables are not checked; only when
      // all thirteen match does it return success. The failure text holds the table name, the
      // entity class, and both descriptions for debugging.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsKategorien: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, not-null flag, position in the primary key (1
        // for the single-column key, 0 for any other column), default value as SQL text, and where
        // the description came from.
        _columnsKategorien.put("name", TableInfo.Column("name", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKategorien: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKategorien: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKategorien: TableInfo = TableInfo("kategorien", _columnsKategorien,
            _foreignKeysKategorien, _indicesKategorien)
        val _existingKategorien: TableInfo = read(connection, "kategorien")
        // Any difference in columns, types, nullability, key position, defaults, foreign keys or
        // indexes makes the comparison fail.
        if (!_infoKategorien.equals(_existingKategorien)) {
          // The message reads "table(entity class)", then "Expected:" followed by the built
          // description, then "Found:" followed by what the database file holds.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |kategorien(de.dalsanex.buddy.data.Kategorie).
              | Expected:
              |""".trimMargin() + _infoKategorien + """
              |
              | Found:
              |""".trimMargin() + _existingKategorien)
        }
        val _columnsProdukte: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProdukte.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProdukte.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProdukte.put("untertitel", TableInfo.Column("untertitel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProdukte.put("menge", TableInfo.Column("menge", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProdukte.put("mengeWert", TableInfo.Column("mengeWert", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProdukte.put("mengeneinheit", TableInfo.Column("mengeneinheit", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdukte.put("barcode", TableInfo.Column("barcode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProdukte.put("fotoPfad", TableInfo.Column("fotoPfad", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProdukte.put("urteil", TableInfo.Column("urteil", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProdukte.put("notiz", TableInfo.Column("notiz", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProdukte.put("kategorie", TableInfo.Column("kategorie", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProdukte: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are the parent table, the ON DELETE action, the ON UPDATE action,
        // the child columns and the parent columns; here SET NULL matches the DDL in
        // createAllTables.
        _foreignKeysProdukte.add(TableInfo.ForeignKey("kategorien", "SET NULL", "NO ACTION",
            listOf("kategorie"), listOf("name")))
        val _indicesProdukte: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are the index name, the unique flag, the columns and one sort order per
        // column; the name must match the one used in CREATE INDEX.
        _indicesProdukte.add(TableInfo.Index("index_produkte_barcode", true, listOf("barcode"),
            listOf("ASC")))
        _indicesProdukte.add(TableInfo.Index("index_produkte_kategorie", false, listOf("kategorie"),
            listOf("ASC")))
        val _infoProdukte: TableInfo = TableInfo("produkte", _columnsProdukte, _foreignKeysProdukte,
            _indicesProdukte)
        val _existingProdukte: TableInfo = read(connection, "produkte")
        if (!_infoProdukte.equals(_existingProdukte)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |produkte(de.dalsanex.buddy.data.Produkt).
              | Expected:
              |""".trimMargin() + _infoProdukte + """
              |
              | Found:
              |""".trimMargin() + _existingProdukte)
        }
        val _columnsLadenpreise: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLadenpreise.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLadenpreise.put("produktId", TableInfo.Column("produktId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLadenpreise.put("ladenName", TableInfo.Column("ladenName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLadenpreise: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Must say CASCADE to match the DDL; a table whose existing DDL has a different delete
        // action fails validation.
        _foreignKeysLadenpreise.add(TableInfo.ForeignKey("produkte", "CASCADE", "NO ACTION",
            listOf("produktId"), listOf("id")))
        val _indicesLadenpreise: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLadenpreise.add(TableInfo.Index("index_ladenpreise_produktId", false,
            listOf("produktId"), listOf("ASC")))
        // The unique flag set to true here is what backs the one-row-per-product-and-store rule in
        // the existing file.
        _indicesLadenpreise.add(TableInfo.Index("index_ladenpreise_produktId_ladenName", true,
            listOf("produktId", "ladenName"), listOf("ASC", "ASC")))
        val _infoLadenpreise: TableInfo = TableInfo("ladenpreise", _columnsLadenpreise,
            _foreignKeysLadenpreise, _indicesLadenpreise)
        val _existingLadenpreise: TableInfo = read(connection, "ladenpreise")
        if (!_infoLadenpreise.equals(_existingLadenpreise)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |ladenpreise(de.dalsanex.buddy.data.Ladenpreis).
              | Expected:
              |""".trimMargin() + _infoLadenpreise + """
              |
              | Found:
              |""".trimMargin() + _existingLadenpreise)
        }
        val _columnsPreiseintraege: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPreiseintraege.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPreiseintraege.put("ladenpreisId", TableInfo.Column("ladenpreisId", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreiseintraege.put("betrag", TableInfo.Column("betrag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPreiseintraege.put("datum", TableInfo.Column("datum", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPreiseintraege.put("mengeWert", TableInfo.Column("mengeWert", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreiseintraege.put("mengeneinheit", TableInfo.Column("mengeneinheit", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreiseintraege.put("erfasstAm", TableInfo.Column("erfasstAm", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPreiseintraege: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Second link of the product-to-price-entry cascade chain.
        _foreignKeysPreiseintraege.add(TableInfo.ForeignKey("ladenpreise", "CASCADE", "NO ACTION",
            listOf("ladenpreisId"), listOf("id")))
        val _indicesPreiseintraege: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPreiseintraege.add(TableInfo.Index("index_preiseintraege_ladenpreisId", false,
            listOf("ladenpreisId"), listOf("ASC")))
        // Two columns with two sort orders, listed in the same order as in CREATE INDEX; a
        // different order fails the comparison.
        _indicesPreiseintraege.add(TableInfo.Index("index_preiseintraege_ladenpreisId_datum", false,
            listOf("ladenpreisId", "datum"), listOf("ASC", "ASC")))
        val _infoPreiseintraege: TableInfo = TableInfo("preiseintraege", _columnsPreiseintraege,
            _foreignKeysPreiseintraege, _indicesPreiseintraege)
        val _existingPreiseintraege: TableInfo = read(connection, "preiseintraege")
        if (!_infoPreiseintraege.equals(_existingPreiseintraege)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |preiseintraege(de.dalsanex.buddy.data.Preiseintrag).
              | Expected:
              |""".trimMargin() + _infoPreiseintraege + """
              |
              | Found:
              |""".trimMargin() + _existingPreiseintraege)
        }
        val _columnsEinkaufslisten: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEinkaufslisten.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufslisten.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufslisten.put("erstelltAm", TableInfo.Column("erstelltAm", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufslisten.put("beendetAm", TableInfo.Column("beendetAm", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEinkaufslisten: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEinkaufslisten: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEinkaufslisten: TableInfo = TableInfo("einkaufslisten", _columnsEinkaufslisten,
            _foreignKeysEinkaufslisten, _indicesEinkaufslisten)
        val _existingEinkaufslisten: TableInfo = read(connection, "einkaufslisten")
        if (!_infoEinkaufslisten.equals(_existingEinkaufslisten)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |einkaufslisten(de.dalsanex.buddy.data.Einkaufsliste).
              | Expected:
              |""".trimMargin() + _infoEinkaufslisten + """
              |
              | Found:
              |""".trimMargin() + _existingEinkaufslisten)
        }
        val _columnsEinkaufspositionen: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEinkaufspositionen.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("einkaufslisteId",
            TableInfo.Column("einkaufslisteId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("menge", TableInfo.Column("menge", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("bezeichnung", TableInfo.Column("bezeichnung", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("reihenfolge", TableInfo.Column("reihenfolge", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("gekauft", TableInfo.Column("gekauft", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("produktId", TableInfo.Column("produktId", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("herkunft", TableInfo.Column("herkunft", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("herkunftId", TableInfo.Column("herkunftId", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("herkunftName", TableInfo.Column("herkunftName", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("herkunftEintragId",
            TableInfo.Column("herkunftEintragId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("zusammenfassungId",
            TableInfo.Column("zusammenfassungId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("zusammenfassungName",
            TableInfo.Column("zusammenfassungName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEinkaufspositionen.put("zusammenfassungMenge",
            TableInfo.Column("zusammenfassungMenge", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEinkaufspositionen: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The only foreign key of einkaufspositionen; the other id columns are not listed because
        // the table has no constraints on them.
        _foreignKeysEinkaufspositionen.add(TableInfo.ForeignKey("einkaufslisten", "CASCADE",
            "NO ACTION", listOf("einkaufslisteId"), listOf("id")))
        val _indicesEinkaufspositionen: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEinkaufspositionen.add(TableInfo.Index("index_einkaufspositionen_einkaufslisteId",
            false, listOf("einkaufslisteId"), listOf("ASC")))
        _indicesEinkaufspositionen.add(TableInfo.Index("index_einkaufspositionen_produktId", false,
            listOf("produktId"), listOf("ASC")))
        val _infoEinkaufspositionen: TableInfo = TableInfo("einkaufspositionen",
            _columnsEinkaufspositionen, _foreignKeysEinkaufspositionen, _indicesEinkaufspositionen)
        val _existingEinkaufspositionen: TableInfo = read(connection, "einkaufspositionen")
        if (!_infoEinkaufspositionen.equals(_existingEinkaufspositionen)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |einkaufspositionen(de.dalsanex.buddy.data.Einkaufsposition).
              | Expected:
              |""".trimMargin() + _infoEinkaufspositionen + """
              |
              | Found:
              |""".trimMargin() + _existingEinkaufspositionen)
        }
        val _columnsVormerkungen: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVormerkungen.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVormerkungen.put("menge", TableInfo.Column("menge", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVormerkungen.put("bezeichnung", TableInfo.Column("bezeichnung", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVormerkungen.put("erstelltAm", TableInfo.Column("erstelltAm", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVormerkungen.put("produktId", TableInfo.Column("produktId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVormerkungen.put("herkunft", TableInfo.Column("herkunft", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVormerkungen.put("herkunftId", TableInfo.Column("herkunftId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVormerkungen.put("herkunftName", TableInfo.Column("herkunftName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVormerkungen.put("herkunftEintragId",
            TableInfo.Column("herkunftEintragId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Empty on purpose to match the DDL: vormerkungen declares no foreign keys.
        val _foreignKeysVormerkungen: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVormerkungen: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesVormerkungen.add(TableInfo.Index("index_vormerkungen_produktId", false,
            listOf("produktId"), listOf("ASC")))
        val _infoVormerkungen: TableInfo = TableInfo("vormerkungen", _columnsVormerkungen,
            _foreignKeysVormerkungen, _indicesVormerkungen)
        val _existingVormerkungen: TableInfo = read(connection, "vormerkungen")
        if (!_infoVormerkungen.equals(_existingVormerkungen)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |vormerkungen(de.dalsanex.buddy.data.Vormerkung).
              | Expected:
              |""".trimMargin() + _infoVormerkungen + """
              |
              | Found:
              |""".trimMargin() + _existingVormerkungen)
        }
        val _columnsKochbuecher: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKochbuecher.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKochbuecher.put("titel", TableInfo.Column("titel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKochbuecher.put("autor", TableInfo.Column("autor", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default is the SQL literal text "''", quotes included, which must match DEFAULT ''
        // in the DDL; a different default fails validation.
        _columnsKochbuecher.put("coverPfad", TableInfo.Column("coverPfad", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKochbuecher.put("erstelltAm", TableInfo.Column("erstelltAm", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKochbuecher: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKochbuecher: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique over both columns, matching the cookbook rule in the DDL.
        _indicesKochbuecher.add(TableInfo.Index("index_kochbuecher_titel_autor", true,
            listOf("titel", "autor"), listOf("ASC", "ASC")))
        val _infoKochbuecher: TableInfo = TableInfo("kochbuecher", _columnsKochbuecher,
            _foreignKeysKochbuecher, _indicesKochbuecher)
        val _existingKochbuecher: TableInfo = read(connection, "kochbuecher")
        if (!_infoKochbuecher.equals(_existingKochbuecher)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |kochbuecher(de.dalsanex.buddy.data.Kochbuch).
              | Expected:
              |""".trimMargin() + _infoKochbuecher + """
              |
              | Found:
              |""".trimMargin() + _existingKochbuecher)
        }
        val _columnsFoodblogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFoodblogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodblogs.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodblogs.put("url", TableInfo.Column("url", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodblogs.put("beschreibung", TableInfo.Column("beschreibung", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodblogs.put("bildPfad", TableInfo.Column("bildPfad", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodblogs.put("erstelltAm", TableInfo.Column("erstelltAm", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFoodblogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFoodblogs: MutableSet<TableInfo.Index> = mutableSetOf()
        // The url index is unique, matching the DDL rule that no two blogs share a url.
        _indicesFoodblogs.add(TableInfo.Index("index_foodblogs_url", true, listOf("url"),
            listOf("ASC")))
        val _infoFoodblogs: TableInfo = TableInfo("foodblogs", _columnsFoodblogs,
            _foreignKeysFoodblogs, _indicesFoodblogs)
        val _existingFoodblogs: TableInfo = read(connection, "foodblogs")
        if (!_infoFoodblogs.equals(_existingFoodblogs)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |foodblogs(de.dalsanex.buddy.data.Foodblog).
              | Expected:
              |""".trimMargin() + _infoFoodblogs + """
              |
              | Found:
              |""".trimMargin() + _existingFoodblogs)
        }
        val _columnsRezepte: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRezepte.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("personen", TableInfo.Column("personen", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("fotoPfad", TableInfo.Column("fotoPfad", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("zubereitung", TableInfo.Column("zubereitung", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("urteil", TableInfo.Column("urteil", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default is stored as the quoted SQL literal, so changing the constant here or in the
        // DDL without the other breaks the comparison.
        _columnsRezepte.put("quelle", TableInfo.Column("quelle", "TEXT", true, 0, "'EIGENES_REZEPT'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("kochbuchId", TableInfo.Column("kochbuchId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("buchSeite", TableInfo.Column("buchSeite", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("notiz", TableInfo.Column("notiz", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("foodblogId", TableInfo.Column("foodblogId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("originalUrl", TableInfo.Column("originalUrl", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("rezeptMengeText", TableInfo.Column("rezeptMengeText", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        // Unlike mengeWert in produkte and preiseintraege, which is TEXT, this column is declared
        // INTEGER, and the expected type has to match the DDL exactly.
        _columnsRezepte.put("rezeptMengeWert", TableInfo.Column("rezeptMengeWert", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("rezeptMengeEinheit", TableInfo.Column("rezeptMengeEinheit", "TEXT",
            true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsRezepte.put("erstelltAm", TableInfo.Column("erstelltAm", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRezepte: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Only kochbuchId is expected to carry a foreign key; foodblogId appears only in the index
        // set below.
        _foreignKeysRezepte.add(TableInfo.ForeignKey("kochbuecher", "SET NULL", "NO ACTION",
            listOf("kochbuchId"), listOf("id")))
        val _indicesRezepte: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRezepte.add(TableInfo.Index("index_rezepte_kochbuchId", false, listOf("kochbuchId"),
            listOf("ASC")))
        _indicesRezepte.add(TableInfo.Index("index_rezepte_foodblogId", false, listOf("foodblogId"),
            listOf("ASC")))
        val _infoRezepte: TableInfo = TableInfo("rezepte", _columnsRezepte, _foreignKeysRezepte,
            _indicesRezepte)
        val _existingRezepte: TableInfo = read(connection, "rezepte")
        if (!_infoRezepte.equals(_existingRezepte)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |rezepte(de.dalsanex.buddy.data.Rezept).
              | Expected:
              |""".trimMargin() + _infoRezepte + """
              |
              | Found:
              |""".trimMargin() + _existingRezepte)
        }
        val _columnsRezeptzutaten: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRezeptzutaten.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezeptzutaten.put("rezeptId", TableInfo.Column("rezeptId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezeptzutaten.put("menge", TableInfo.Column("menge", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezeptzutaten.put("bezeichnung", TableInfo.Column("bezeichnung", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRezeptzutaten.put("reihenfolge", TableInfo.Column("reihenfolge", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRezeptzutaten: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysRezeptzutaten.add(TableInfo.ForeignKey("rezepte", "CASCADE", "NO ACTION",
            listOf("rezeptId"), listOf("id")))
        val _indicesRezeptzutaten: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRezeptzutaten.add(TableInfo.Index("index_rezeptzutaten_rezeptId", false,
            listOf("rezeptId"), listOf("ASC")))
        val _infoRezeptzutaten: TableInfo = TableInfo("rezeptzutaten", _columnsRezeptzutaten,
            _foreignKeysRezeptzutaten, _indicesRezeptzutaten)
        val _existingRezeptzutaten: TableInfo = read(connection, "rezeptzutaten")
        if (!_infoRezeptzutaten.equals(_existingRezeptzutaten)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |rezeptzutaten(de.dalsanex.buddy.data.Rezeptzutat).
              | Expected:
              |""".trimMargin() + _infoRezeptzutaten + """
              |
              | Found:
              |""".trimMargin() + _existingRezeptzutaten)
        }
        val _columnsRezeptplanungen: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRezeptplanungen.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezeptplanungen.put("rezeptId", TableInfo.Column("rezeptId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRezeptplanungen.put("personen", TableInfo.Column("personen", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Default "1" mirrors DEFAULT 1 in the DDL for tage.
        _columnsRezeptplanungen.put("tage", TableInfo.Column("tage", "INTEGER", true, 0, "1",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRezeptplanungen.put("geplanterTag", TableInfo.Column("geplanterTag", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRezeptplanungen.put("erstelltAm", TableInfo.Column("erstelltAm", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRezeptplanungen: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysRezeptplanungen.add(TableInfo.ForeignKey("rezepte", "CASCADE", "NO ACTION",
            listOf("rezeptId"), listOf("id")))
        val _indicesRezeptplanungen: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique on rezeptId, enforcing at most one plan per recipe.
        _indicesRezeptplanungen.add(TableInfo.Index("index_rezeptplanungen_rezeptId", true,
            listOf("rezeptId"), listOf("ASC")))
        val _infoRezeptplanungen: TableInfo = TableInfo("rezeptplanungen", _columnsRezeptplanungen,
            _foreignKeysRezeptplanungen, _indicesRezeptplanungen)
        val _existingRezeptplanungen: TableInfo = read(connection, "rezeptplanungen")
        if (!_infoRezeptplanungen.equals(_existingRezeptplanungen)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |rezeptplanungen(de.dalsanex.buddy.data.Rezeptplanung).
              | Expected:
              |""".trimMargin() + _infoRezeptplanungen + """
              |
              | Found:
              |""".trimMargin() + _existingRezeptplanungen)
        }
        val _columnsFreieKalendereintraege: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFreieKalendereintraege.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFreieKalendereintraege.put("titel", TableInfo.Column("titel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFreieKalendereintraege.put("geplanterTag", TableInfo.Column("geplanterTag",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFreieKalendereintraege.put("erstelltAm", TableInfo.Column("erstelltAm", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFreieKalendereintraege: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFreieKalendereintraege: MutableSet<TableInfo.Index> = mutableSetOf()
        // Plain index on geplanterTag, which supports looking up entries by day.
        _indicesFreieKalendereintraege.add(TableInfo.Index("index_freieKalendereintraege_geplanterTag",
            false, listOf("geplanterTag"), listOf("ASC")))
        val _infoFreieKalendereintraege: TableInfo = TableInfo("freieKalendereintraege",
            _columnsFreieKalendereintraege, _foreignKeysFreieKalendereintraege,
            _indicesFreieKalendereintraege)
        val _existingFreieKalendereintraege: TableInfo = read(connection, "freieKalendereintraege")
        if (!_infoFreieKalendereintraege.equals(_existingFreieKalendereintraege)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |freieKalendereintraege(de.dalsanex.buddy.data.FreierKalendereintrag).
              | Expected:
              |""".trimMargin() + _infoFreieKalendereintraege + """
              |
              | Found:
              |""".trimMargin() + _existingFreieKalendereintraege)
        }
        // Reached only when all thirteen tables match their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tracks writes to the thirteen listed tables so observers of those tables get notified. The
   * shadow-table map is empty because no FTS tables exist, and the view map is empty because the
   * schema defines no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "kategorien", "produkte",
        "ladenpreise", "preiseintraege", "einkaufslisten", "einkaufspositionen", "vormerkungen",
        "kochbuecher", "foodblogs", "rezepte", "rezeptzutaten", "rezeptplanungen",
        "freieKalendereintraege")
  }

  /**
   * Deletes all rows from the listed tables while keeping the tables themselves. The true flag
   * tells the base class that the schema has foreign keys, so it must take the constraints into
   * account while clearing.
   */
  public override fun clearAllTables() {
    super.performClear(true, "kategorien", "produkte", "ladenpreise", "preiseintraege",
        "einkaufslisten", "einkaufspositionen", "vormerkungen", "kochbuecher", "foodblogs",
        "rezepte", "rezeptzutaten", "rezeptplanungen", "freieKalendereintraege")
  }

  /**
   * Maps each DAO class to the type converter classes it needs, so the base class can check that
   * they were supplied. Only CatalogDao is listed, with whatever list CatalogDao_Impl reports.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no migrations of its own; moving from an
   * older schema version relies on whatever the database builder was given.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Resolves the lazy field, so the first call builds the DAO and every later call returns that
   * same instance.
   */
  public override fun catalogDao(): CatalogDao = _catalogDao.value
}
