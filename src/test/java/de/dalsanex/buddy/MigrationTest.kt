/*
 * Checks that database files in older schemas still open through the app's own migrations and keep
 * their rows. The first test writes version-one tables and rows into the app's database file with
 * plain SQLite and marks the file as version 1. It then reads through the repository and writes
 * through the view model, and expects the file to end at version 21. The second test builds a
 * version-12 file by running the project's migrations 1 to 12 by hand, inserts recipes, and checks
 * how the upgrade links them to cookbooks. Both tests start from the schema that versionOneTables
 * creates.
 */
package de.dalsanex.buddy

import android.database.sqlite.SQLiteDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import de.dalsanex.buddy.data.AppDatabase
import de.dalsanex.buddy.data.CatalogDao
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @get:Rule
    val app = AppHarness()

    /**
     * A database of version 1 (products and their prices only) opens at version 21 through
     * the project's own migrations, which pass Room's schema check, and keeps its rows.
     */
    @Test
    fun versionOneDatabaseMigratesToTwentyOne() {
        // The file takes the name and folder the app uses for its database; the folder is made
        // first because SQLite cannot create a file in a folder that does not exist.
        val datei = app.context.getDatabasePath("suma-buddy.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(datei, null).use { db ->
            versionOneTables(db::execSQL)
            // Values follow the column order in versionOneTables: id, name, untertitel, fotoPfad,
            // urteil, notiz.
            db.execSQL("INSERT INTO produkte VALUES (1, 'Milch', '', '', 'GUT', '')")
            db.execSQL("INSERT INTO ladenpreise VALUES (1, 1, 'Aldi')")
            // The price amount is kept as text here and must come back as the BigDecimal 0.99
            // after migration.
            db.execSQL("INSERT INTO preiseintraege VALUES (1, 1, '0.99', 19000, 1000)")
            // A new SQLite file has version 0, which an open helper treats as empty and creates
            // from scratch; version 1 makes the open run the migrations from 1 upward.
            db.version = 1
        }

        // This repository read meets the version-1 file, so the migrations run here, and the
        // product must come through them with its store and price.
        val produkt = app.stored { produkteSnapshot() }.single()
        assertEquals("Milch", produkt.produkt.name)
        assertNull(produkt.produkt.kategorie)
        assertEquals(BigDecimal("0.99"), produkt.ladenpreise.single().aktuellerPreis!!.betrag)
        // After migration the category table holds exactly the standard categories, seeded by the
        // migrations.
        assertEquals(CatalogDao.STANDARD_KATEGORIEN.sorted(), app.stored { kategorienSnapshot() }.map { it.name }.sorted())
        // A write into the shopping-list table, which version 1 lacked, is read back to show that
        // the migrated schema takes new rows.
        app.vm.einkaufspositionHinzufuegen("", "Brot") {}
        app.untilStored { einkaufspositionenSnapshot().singleOrNull() }
        // Reading the file directly shows the version the app left on it once it has opened the
        // database.
        SQLiteDatabase.openDatabase(datei.path, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(21, it.version) }
    }

    /**
     * The upgrade to 13 makes a cookbook of the book recipes' title, author and cover; a recipe
     * whose book fields are all blank, own or from a book, is linked to none.
     */
    @Test
    fun upgradeLinksOnlyRecipesWithBookFieldsToCookbooks() {
        // A bare framework helper at version 12, not Room, makes the file: onCreate runs the
        // private MIGRATION_n_n+1 fields of AppDatabase through reflection, from 1→2 up to 11→12.
        FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(app.context).name("suma-buddy.db")
                .callback(object : SupportSQLiteOpenHelper.Callback(12) {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        versionOneTables(db::execSQL)
                        (1..11).forEach { von ->
                            (AppDatabase::class.java.getDeclaredField("MIGRATION_${von}_${von + 1}").apply { isAccessible = true }
                                .get(null) as Migration).migrate(db)
                        }
                        // Suppe is an own recipe with blank book fields, Kuchen comes from a book
                        // and has only a cover, Brot comes from a book with all fields blank, and
                        // Torte has a title and an author.
                        db.execSQL("INSERT INTO rezepte (name, personen, erstelltAm, quelle, buchTitel, buchAutor, buchCoverPfad) VALUES " +
                            "('Suppe', 2, 1, 'EIGENES_REZEPT', '', '', ''), ('Kuchen', 4, 2, 'KOCHBUCH', '', '', '/cover.jpg'), " +
                            "('Brot', 1, 3, 'KOCHBUCH', '', '', ''), ('Torte', 8, 4, 'KOCHBUCH', 'Backen', 'Oma', '')")
                    }

                    // The file is new, so only onCreate runs.
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
                }).build()
        ).use { it.writableDatabase }

        // This read lets Room open the version-12 file and run the migrations from 12 onward.
        val kochbuecher = app.stored { kochbuecherSnapshot() }.associate { it.titel to it.id }
        // Kuchen's cover alone yields a cookbook with a blank title, and Torte yields "Backen";
        // Suppe and Brot yield none.
        assertEquals(setOf("", "Backen"), kochbuecher.keys)
        assertEquals(mapOf("Suppe" to null, "Kuchen" to kochbuecher[""], "Brot" to null, "Torte" to kochbuecher["Backen"]),
            app.stored { rezepteSnapshot() }.associate { it.name to it.kochbuchId })
    }

    /**
     * The statements are passed in as a function, so the same schema can be written through
     * SQLiteDatabase and SupportSQLiteDatabase.
     */
    private fun versionOneTables(execSQL: (String) -> Unit) {
        execSQL("CREATE TABLE produkte (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, untertitel TEXT NOT NULL, fotoPfad TEXT NOT NULL, urteil TEXT NOT NULL, notiz TEXT NOT NULL)")
        execSQL("CREATE TABLE ladenpreise (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, produktId INTEGER NOT NULL, ladenName TEXT NOT NULL COLLATE NOCASE, FOREIGN KEY(produktId) REFERENCES produkte(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
        execSQL("CREATE INDEX index_ladenpreise_produktId ON ladenpreise (produktId)")
        execSQL("CREATE UNIQUE INDEX index_ladenpreise_produktId_ladenName ON ladenpreise (produktId, ladenName)")
        execSQL("CREATE TABLE preiseintraege (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ladenpreisId INTEGER NOT NULL, betrag TEXT NOT NULL, datum INTEGER NOT NULL, erfasstAm INTEGER NOT NULL, FOREIGN KEY(ladenpreisId) REFERENCES ladenpreise(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
        execSQL("CREATE INDEX index_preiseintraege_ladenpreisId ON preiseintraege (ladenpreisId)")
        execSQL("CREATE INDEX index_preiseintraege_ladenpreisId_datum ON preiseintraege (ladenpreisId, datum)")
    }
}
