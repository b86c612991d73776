/*
 * Defines the Room database at schema version 21 and a factory that opens it from a file,
 * registering twenty migrations and a creation callback. When a stored database is older than 21,
 * Room runs the registered migrations in sequence from its version upward, each issuing raw SQL
 * that must leave exactly the schema the entities declare. A fresh install skips the migrations
 * and gets its default categories from the callback. An upgraded install gets the same four
 * categories from MIGRATION_20_21, so both seeding lists must stay identical.
 */
package de.dalsanex.buddy.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Every class listed here becomes a table Room checks against the migrated schema; raising version
 * requires a matching Migration registered in create(), or opening an older file fails.
 */
@Database(
    entities = [
        Produkt::class,
        Ladenpreis::class,
        Preiseintrag::class,
        Einkaufsliste::class,
        Einkaufsposition::class,
        Vormerkung::class,
        Rezept::class,
        Rezeptzutat::class,
        Kochbuch::class,
        Rezeptplanung::class,
        FreierKalendereintrag::class,
        Foodblog::class,
        Kategorie::class
    ],
    version = 21,
    exportSchema = true
)
/**
 * Room's annotation processor generates the concrete subclass; the app only ever obtains instances
 * through create().
 */
abstract class AppDatabase : RoomDatabase() {
    /**
     * The only DAO exposed, so all queries against these tables go through its generated
     * implementation.
     */
    abstract fun catalogDao(): CatalogDao

    companion object {
        /**
         * Uses the application context so the database never keeps an Activity alive; every call
         * builds a new instance over the same file. The order of addMigrations does not matter,
         * because Room chains them by their start and end versions.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "suma-buddy.db"
            )
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                    MIGRATION_9_10,
                    MIGRATION_10_11,
                    MIGRATION_11_12,
                    MIGRATION_12_13,
                    MIGRATION_13_14,
                    MIGRATION_14_15,
                    MIGRATION_15_16,
                    MIGRATION_16_17,
                    MIGRATION_17_18,
                    MIGRATION_18_19,
                    MIGRATION_19_20,
                    MIGRATION_20_21
                )
                .addCallback(DEFAULT_CATEGORIES_CALLBACK)
                .build()

        /**
         * Adds the category table, seeds it, and links products to it.
         */
        private val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // NOCASE only folds ASCII letters, so "kühlprodukte" matches "Kühlprodukte" as a
                // key, but "KÜHLPRODUKTE" does not.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS kategorien (
                        name TEXT COLLATE NOCASE NOT NULL,
                        PRIMARY KEY(name)
                    )
                    """.trimIndent()
                )
                // Same four names as the creation callback; INSERT OR IGNORE skips a name already
                // present, so a rerun adds no duplicates.
                listOf("Getränke", "Obst & Gemüse", "Kühlprodukte", "Haushaltswaren").forEach { kategorie ->
                    database.execSQL(
                        "INSERT OR IGNORE INTO kategorien(name) VALUES (?)",
                        arrayOf<Any>(kategorie)
                    )
                }
                // SQLite allows adding a column with a REFERENCES clause only when its default is
                // NULL, so every existing product starts without a category. Deleting a category
                // later sets the category of its products back to NULL.
                database.execSQL(
                    "ALTER TABLE produkte ADD COLUMN kategorie TEXT COLLATE NOCASE " +
                        "REFERENCES kategorien(name) ON UPDATE NO ACTION ON DELETE SET NULL"
                )
                // Lets lookups of products by category, and the SET NULL step on category
                // deletion, use an index instead of scanning all products.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_produkte_kategorie ON produkte(kategorie)")
            }
        }

        /**
         * Text columns need the '' default because SQLite rejects adding a NOT NULL column without
         * a non-null default; the numeric value stays NULL for existing recipes.
         */
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE rezepte ADD COLUMN rezeptMengeText TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE rezepte ADD COLUMN rezeptMengeWert INTEGER")
                database.execSQL("ALTER TABLE rezepte ADD COLUMN rezeptMengeEinheit TEXT NOT NULL DEFAULT ''")
            }
        }


        /**
         * Existing recipes get no food blog (NULL) and an empty original URL; the index serves
         * lookups of recipes by blog.
         */
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE rezepte ADD COLUMN foodblogId INTEGER")
                database.execSQL("ALTER TABLE rezepte ADD COLUMN originalUrl TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_rezepte_foodblogId ON rezepte(foodblogId)")
            }
        }

        /**
         * Creates the food blog table for recipes to point at through rezepte.foodblogId.
         */
        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS foodblogs (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT COLLATE NOCASE NOT NULL,
                        url TEXT COLLATE NOCASE NOT NULL,
                        beschreibung TEXT NOT NULL DEFAULT '',
                        bildPfad TEXT NOT NULL DEFAULT '',
                        erstelltAm INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // Unique on a NOCASE column, so two blogs whose URLs differ only in ASCII letter
                // case are rejected as duplicates.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_foodblogs_url ON foodblogs(url)"
                )
            }
        }

        /**
         * Creates calendar entries that carry only a title and a day, independent of any recipe.
         */
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS freieKalendereintraege (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        titel TEXT NOT NULL,
                        geplanterTag INTEGER NOT NULL,
                        erstelltAm INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // Serves queries that fetch entries for a given day or range of days.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_freieKalendereintraege_geplanterTag " +
                        "ON freieKalendereintraege(geplanterTag)"
                )
            }
        }

        /**
         * Existing plans were single-day, so the default 1 keeps their meaning.
         */
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE rezeptplanungen ADD COLUMN tage INTEGER NOT NULL DEFAULT 1")
            }
        }

        /**
         * Creates recipe plans; geplanterTag is nullable, so a plan can exist before it has a day.
         */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Deleting a recipe deletes its plans through the cascade.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS rezeptplanungen (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        rezeptId INTEGER NOT NULL,
                        personen INTEGER NOT NULL,
                        geplanterTag INTEGER,
                        erstelltAm INTEGER NOT NULL,
                        FOREIGN KEY(rezeptId) REFERENCES rezepte(id)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // The unique index allows at most one plan row per recipe.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "index_rezeptplanungen_rezeptId ON rezeptplanungen(rezeptId)"
                )
            }
        }

        /**
         * Existing recipes get an empty note.
         */
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE rezepte ADD COLUMN notiz TEXT NOT NULL DEFAULT ''")
            }
        }

        // Moves the book columns of recipes into a separate cookbook table and rebuilds
        // the recipe and ingredient tables around the new foreign key.
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Titles and authors compare case-insensitively for ASCII letters, matching the
                // grouping used to fill the table below.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS kochbuecher (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        titel TEXT COLLATE NOCASE NOT NULL,
                        autor TEXT COLLATE NOCASE NOT NULL,
                        coverPfad TEXT NOT NULL DEFAULT '',
                        erstelltAm INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // The unique pair is why the fill step must group with the same NOCASE rule; a
                // case-sensitive grouping could produce two rows the index rejects.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "index_kochbuecher_titel_autor ON kochbuecher(titel, autor)"
                )
                // Only recipes marked as coming from a cookbook, and having at least one non-blank
                // book field, produce books. Example: ("Backen", "Weber", "a.jpg", 5) and
                // ("backen", "Weber", "", 3) form one book with cover "a.jpg", since MAX prefers
                // the non-empty path, and erstelltAm 3; which row's title spelling is kept is not
                // fixed.
                database.execSQL(
                    """
                    INSERT INTO kochbuecher (titel, autor, coverPfad, erstelltAm)
                    SELECT buchTitel, buchAutor, MAX(buchCoverPfad), MIN(erstelltAm)
                    FROM rezepte
                    WHERE quelle = 'KOCHBUCH'
                        AND (TRIM(buchTitel) <> '' OR TRIM(buchAutor) <> '' OR TRIM(buchCoverPfad) <> '')
                    GROUP BY buchTitel COLLATE NOCASE, buchAutor COLLATE NOCASE
                    """.trimIndent()
                )
                // The new recipe layout drops the three book fields in favour of kochbuchId;
                // deleting a cookbook leaves its recipes with a NULL kochbuchId.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS rezepte_neu (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        personen INTEGER NOT NULL,
                        fotoPfad TEXT NOT NULL DEFAULT '',
                        zubereitung TEXT NOT NULL DEFAULT '',
                        urteil TEXT,
                        quelle TEXT NOT NULL DEFAULT 'EIGENES_REZEPT',
                        kochbuchId INTEGER,
                        buchSeite TEXT NOT NULL DEFAULT '',
                        erstelltAm INTEGER NOT NULL,
                        FOREIGN KEY(kochbuchId) REFERENCES kochbuecher(id)
                            ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                // Recipe ids are copied unchanged, so ingredient rezeptId values stay valid. The
                // lookup compares against NOCASE columns, so it matches case-insensitively, like
                // the grouping above. It does not filter on quelle, but recipes whose book fields
                // are all blank, like those that got no cookbook above, are linked to none. Where
                // no cookbook matches, kochbuchId is NULL. buchTitel, buchAutor and buchCoverPfad
                // are not carried over.
                database.execSQL(
                    """
                    INSERT INTO rezepte_neu (
                        id, name, personen, fotoPfad, zubereitung, urteil, quelle,
                        kochbuchId, buchSeite, erstelltAm
                    )
                    SELECT
                        r.id, r.name, r.personen, r.fotoPfad, r.zubereitung, r.urteil, r.quelle,
                        (
                            SELECT k.id FROM kochbuecher k
                            WHERE k.titel = r.buchTitel AND k.autor = r.buchAutor
                                AND (TRIM(r.buchTitel) <> '' OR TRIM(r.buchAutor) <> '' OR TRIM(r.buchCoverPfad) <> '')
                            LIMIT 1
                        ),
                        r.buchSeite, r.erstelltAm
                    FROM rezepte r
                    """.trimIndent()
                )
                // Ingredients are parked in a table without a foreign key. If foreign-key
                // enforcement is on, dropping the old recipe table deletes its rows first and
                // would cascade into the ingredients; the parked copy is untouched by that.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS rezeptzutaten_sicherung (
                        id INTEGER NOT NULL,
                        rezeptId INTEGER NOT NULL,
                        menge TEXT NOT NULL,
                        bezeichnung TEXT NOT NULL,
                        reihenfolge INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // Copies every ingredient with its id, so order and recipe links survive
                // unchanged.
                database.execSQL(
                    """
                    INSERT INTO rezeptzutaten_sicherung (id, rezeptId, menge, bezeichnung, reihenfolge)
                    SELECT id, rezeptId, menge, bezeichnung, reihenfolge FROM rezeptzutaten
                    """.trimIndent()
                )
                // Ingredients are dropped before recipes, so nothing still references the old
                // recipe table when it goes.
                database.execSQL("DROP TABLE rezeptzutaten")
                database.execSQL("DROP TABLE rezepte")
                // After the rename the new table carries the name the ingredient foreign key below
                // refers to.
                database.execSQL("ALTER TABLE rezepte_neu RENAME TO rezepte")
                // Same columns as the ingredient table created in MIGRATION_7_8, now referencing
                // the rebuilt recipe table.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS rezeptzutaten (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        rezeptId INTEGER NOT NULL,
                        menge TEXT NOT NULL,
                        bezeichnung TEXT NOT NULL,
                        reihenfolge INTEGER NOT NULL,
                        FOREIGN KEY(rezeptId) REFERENCES rezepte(id)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Ids are inserted explicitly, so the AUTOINCREMENT counter continues above the
                // highest copied id.
                database.execSQL(
                    """
                    INSERT INTO rezeptzutaten (id, rezeptId, menge, bezeichnung, reihenfolge)
                    SELECT id, rezeptId, menge, bezeichnung, reihenfolge
                    FROM rezeptzutaten_sicherung
                    """.trimIndent()
                )
                // The temporary table is not part of the entity schema and must be gone before
                // Room's schema check.
                database.execSQL("DROP TABLE rezeptzutaten_sicherung")
                // Dropping the old tables also dropped their indexes, so both are recreated on the
                // rebuilt tables.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_rezepte_kochbuchId ON rezepte(kochbuchId)"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_rezeptzutaten_rezeptId ON rezeptzutaten(rezeptId)"
                )
            }
        }

        /**
         * Adds preparation, rating and source fields plus four book columns that MIGRATION_12_13
         * later moves into the cookbook table.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE rezepte ADD COLUMN zubereitung TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE rezepte ADD COLUMN urteil TEXT")
                // Existing recipes are treated as the user's own, so none of them is marked as
                // coming from a cookbook.
                database.execSQL("ALTER TABLE rezepte ADD COLUMN quelle TEXT NOT NULL DEFAULT 'EIGENES_REZEPT'")
                database.execSQL("ALTER TABLE rezepte ADD COLUMN buchTitel TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE rezepte ADD COLUMN buchAutor TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE rezepte ADD COLUMN buchSeite TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE rezepte ADD COLUMN buchCoverPfad TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Existing recipes get an empty photo path rather than NULL.
         */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE rezepte ADD COLUMN fotoPfad TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Adds three nullable columns, so every existing position starts with all three set to
         * NULL.
         */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE einkaufspositionen ADD COLUMN zusammenfassungId INTEGER")
                database.execSQL("ALTER TABLE einkaufspositionen ADD COLUMN zusammenfassungName TEXT")
                database.execSQL("ALTER TABLE einkaufspositionen ADD COLUMN zusammenfassungMenge TEXT")
            }
        }

        /**
         * Records where each shopping position and reminder came from. New columns start as
         * MANUELL for positions and VORMERKUNG for reminders; rows linked to a product are then
         * reclassified.
         */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE einkaufspositionen ADD COLUMN herkunft TEXT NOT NULL DEFAULT 'MANUELL'"
                )
                database.execSQL("ALTER TABLE einkaufspositionen ADD COLUMN herkunftId INTEGER")
                database.execSQL("ALTER TABLE einkaufspositionen ADD COLUMN herkunftName TEXT")
                database.execSQL("ALTER TABLE einkaufspositionen ADD COLUMN herkunftEintragId INTEGER")
                database.execSQL(
                    "ALTER TABLE vormerkungen ADD COLUMN herkunft TEXT NOT NULL DEFAULT 'VORMERKUNG'"
                )
                database.execSQL("ALTER TABLE vormerkungen ADD COLUMN herkunftId INTEGER")
                database.execSQL("ALTER TABLE vormerkungen ADD COLUMN herkunftName TEXT")
                database.execSQL("ALTER TABLE vormerkungen ADD COLUMN herkunftEintragId INTEGER")
                // Example: a position with produktId 7 and bezeichnung "Milch" becomes herkunft
                // PRODUKT, herkunftId 7, herkunftName "Milch"; herkunftEintragId stays NULL.
                database.execSQL(
                    """
                    UPDATE einkaufspositionen
                    SET herkunft = 'PRODUKT', herkunftId = produktId, herkunftName = bezeichnung
                    WHERE produktId IS NOT NULL
                    """.trimIndent()
                )
                // Same reclassification for reminders, relying on the produktId column added in
                // MIGRATION_6_7.
                database.execSQL(
                    """
                    UPDATE vormerkungen
                    SET herkunft = 'PRODUKT', herkunftId = produktId, herkunftName = bezeichnung
                    WHERE produktId IS NOT NULL
                    """.trimIndent()
                )
            }
        }

        /**
         * Creates the first recipe tables with only name, servings and creation time; later
         * migrations extend and rebuild them.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS rezepte (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        personen INTEGER NOT NULL,
                        erstelltAm INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // Deleting a recipe deletes its ingredients through the cascade; reihenfolge holds
                // the display order.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS rezeptzutaten (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        rezeptId INTEGER NOT NULL,
                        menge TEXT NOT NULL,
                        bezeichnung TEXT NOT NULL,
                        reihenfolge INTEGER NOT NULL,
                        FOREIGN KEY(rezeptId) REFERENCES rezepte(id)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Serves loading a recipe's ingredients and the cascade on recipe deletion.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_rezeptzutaten_rezeptId ON rezeptzutaten(rezeptId)"
                )
            }
        }

        /**
         * Adds a nullable product link without a foreign-key constraint, so existing rows stay
         * unlinked and deleting a product does not touch them.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE einkaufspositionen ADD COLUMN produktId INTEGER")
                database.execSQL("ALTER TABLE vormerkungen ADD COLUMN produktId INTEGER")
                // Indexes let positions and reminders be looked up by product.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_einkaufspositionen_produktId " +
                        "ON einkaufspositionen(produktId)"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_vormerkungen_produktId " +
                        "ON vormerkungen(produktId)"
                )
            }
        }

        /**
         * Existing positions start with gekauft 0; the reminder table has no link to a shopping
         * list.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE einkaufspositionen ADD COLUMN gekauft INTEGER NOT NULL DEFAULT 0"
                )
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS vormerkungen (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        menge TEXT NOT NULL,
                        bezeichnung TEXT NOT NULL,
                        erstelltAm INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Creates shopping lists and their positions; beendetAm stays NULL until a list is
         * finished.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS einkaufslisten (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        status TEXT NOT NULL,
                        erstelltAm INTEGER NOT NULL,
                        beendetAm INTEGER
                    )
                    """.trimIndent()
                )
                // Deleting a list deletes its positions through the cascade.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS einkaufspositionen (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        einkaufslisteId INTEGER NOT NULL,
                        menge TEXT NOT NULL,
                        bezeichnung TEXT NOT NULL,
                        reihenfolge INTEGER NOT NULL,
                        FOREIGN KEY(einkaufslisteId) REFERENCES einkaufslisten(id)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_einkaufspositionen_einkaufslisteId " +
                        "ON einkaufspositionen(einkaufslisteId)"
                )
            }
        }

        /**
         * Copies each product's quantity into its price entries, so an entry keeps the quantity
         * that applied when it was recorded.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE preiseintraege ADD COLUMN mengeWert TEXT")
                database.execSQL("ALTER TABLE preiseintraege ADD COLUMN mengeneinheit TEXT")
                // Both subqueries follow price entry to store price to product; if either link is
                // missing, the subquery yields no row and the column is set to NULL.
                database.execSQL(
                    """
                    UPDATE preiseintraege
                    SET mengeWert = (
                        SELECT produkte.mengeWert
                        FROM ladenpreise
                        JOIN produkte ON produkte.id = ladenpreise.produktId
                        WHERE ladenpreise.id = preiseintraege.ladenpreisId
                    ),
                    mengeneinheit = (
                        SELECT produkte.mengeneinheit
                        FROM ladenpreise
                        JOIN produkte ON produkte.id = ladenpreise.produktId
                        WHERE ladenpreise.id = preiseintraege.ladenpreisId
                    )
                    """.trimIndent()
                )
            }
        }

        // Splits the existing free-text quantity of each product into value and unit.
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE produkte ADD COLUMN mengeWert TEXT")
                database.execSQL("ALTER TABLE produkte ADD COLUMN mengeneinheit TEXT")
                // Compiled once and rebound for each product instead of building a new SQL string
                // per row.
                val remembered = database.compileStatement(
                    "UPDATE produkte SET mengeWert = ?, mengeneinheit = ? WHERE id = ?"
                )
                // Closes the compiled statement even if parsing or an update throws.
                remembered.use {
                    database.query("SELECT id, menge FROM produkte").use { productCursor ->
                        val idIndex = productCursor.getColumnIndexOrThrow("id")
                        val quantityIndex = productCursor.getColumnIndexOrThrow("menge")
                        while (productCursor.moveToNext()) {
                            // A NULL menge is parsed as an empty string; when parsing yields null
                            // the row is skipped and both new columns stay NULL.
                            val quantity = parseProductQuantity(productCursor.getString(quantityIndex) ?: "")
                                ?: continue
                            // Clears the previous product's values before binding the next ones.
                            remembered.clearBindings()
                            remembered.bindString(1, quantity.value)
                            // Stores the unit by its name, not by its position.
                            remembered.bindString(2, quantity.unit.name)
                            // Binds the product id to the WHERE clause, so each execution updates
                            // exactly that product.
                            remembered.bindLong(3, productCursor.getLong(idIndex))
                            remembered.executeUpdateDelete()
                        }
                    }
                }
            }
        }

        /**
         * Existing products get an empty quantity and no barcode.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE produkte ADD COLUMN menge TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE produkte ADD COLUMN barcode TEXT")
                // SQLite treats NULLs as distinct in a unique index, so any number of products
                // without a barcode are allowed, while two products with the same barcode are
                // rejected.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_produkte_barcode ON produkte(barcode)"
                )
            }
        }

        /**
         * onCreate runs only when the database file is first created, after Room has created all
         * tables at the current version, and never on upgrade; that is why MIGRATION_20_21 seeds
         * the categories separately.
         */
        private val DEFAULT_CATEGORIES_CALLBACK = object : RoomDatabase.Callback() {
            override fun onCreate(database: SupportSQLiteDatabase) {
                super.onCreate(database)
                // Must match the list in MIGRATION_20_21 so fresh and upgraded installs start with
                // the same categories.
                listOf("Getränke", "Obst & Gemüse", "Kühlprodukte", "Haushaltswaren").forEach { kategorie ->
                    database.execSQL(
                        "INSERT OR IGNORE INTO kategorien(name) VALUES (?)",
                        arrayOf<Any>(kategorie)
                    )
                }
            }
        }
    }
}
