/*
 * Tests of the app's import and export jobs. Shared shopping lists and selections of products and
 * recipes are opened in MainActivity through an ACTION_VIEW intent, and a full zip backup goes out
 * and back in through the view model. open() resets the toast shadow before starting the activity,
 * so toast() waits for the message of that start. produkt() and rezept() create data with fixed
 * field values and wait for the new id.
 */
package de.dalsanex.buddy

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import de.dalsanex.buddy.data.EinkaufslistenImportPosition
import de.dalsanex.buddy.data.Mengeneinheit
import de.dalsanex.buddy.data.RezeptQuelle
import de.dalsanex.buddy.data.Urteil
import de.dalsanex.buddy.ui.SELECTION_MIME_TYPE
import de.dalsanex.buddy.ui.SHOPPING_LIST_MIME_TYPE
import de.dalsanex.buddy.ui.SelectionTransfer
import de.dalsanex.buddy.ui.ShoppingListTransfer
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartJobsTest {
    @get:Rule
    val app = AppHarness()

    /** Opens a shared file in the app, as a file manager or messenger hands it over; toast() then waits for its message. */
    private fun open(uri: Uri, type: String) {
        // Without the reset, toast() could return the message of an earlier open.
        ShadowToast.reset()
        app.start(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).setClass(app.context, MainActivity::class.java))
    }

    /**
     * Waits until a toast text exists and returns it.
     */
    private fun toast(): String = app.until { ShadowToast.getTextOfLatestToast() }

    private fun produkt(name: String, barcode: String?, foto: String = ""): Long {
        val id = AppHarness.Result<Long>()
        // Every product gets unit KG, rating GUT, category "Obst", store "Markt" and price "2,50".
        // Only the name, barcode and photo vary.
        app.vm.neuesProdukt(name, "1", Mengeneinheit.KG, barcode, foto, Urteil.GUT, "", "Obst", "Markt", "2,50", { id.set(it) }, { error(it) })
        return id.await(app)
    }

    private fun rezept(name: String): Long {
        val id = AppHarness.Result<Long>()
        // A recipe with a single ingredient, Reis at 200 g, and source EIGENES_REZEPT. The new id
        // comes back through the success callback.
        app.vm.rezeptSpeichern(null, name, "2", "", "Kochen.", null, RezeptQuelle.EIGENES_REZEPT, null, "", null, "", "", "", "",
            listOf("Reis" to "200 g"), { id.set(it) }, { error(it) })
        return id.await(app)
    }

    /** A shared shopping list opened in the app adds its positions; a foreign file gives its message. */
    @Test
    fun sharedShoppingList() {
        // The share intent carries the written file as EXTRA_STREAM together with its MIME type,
        // and open() hands both to the activity.
        val share = ShoppingListTransfer.createShareIntent(app.context, listOf(
            EinkaufslistenImportPosition("2", "Milch"), EinkaufslistenImportPosition("", "brot")))
        open(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!, share.type!!)
        // Both entries are taken over, and "brot" is stored capitalized as "Brot".
        assertEquals("2 Einträge übernommen.", toast())
        assertEquals(listOf("Milch", "Brot"), app.untilStored { einkaufspositionenSnapshot().takeIf { it.size == 2 } }.map { it.bezeichnung })

        // A file with the shopping-list type but a different format field is refused with a
        // message.
        val fremd = File(app.context.cacheDir, "fremd.suma").apply { writeText("""{"format":"etwas-anderes"}""") }
        open(Uri.fromFile(fremd), SHOPPING_LIST_MIME_TYPE)
        assertEquals("Die Datei ist keine Suma-Buddy-Einkaufsliste.", toast())
    }

    /** Export everything to a zip, empty the app, import the zip: the data and photos are back. */
    @Test
    fun backupExportAndImport() {
        // A real JPEG in product_photos, so the export has to carry a photo file and the import
        // has to restore a readable one.
        val foto = File(app.context.filesDir, "product_photos").apply { mkdirs() }.resolve("apfel.jpg")
        foto.outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        produkt("Äpfel", "4001234567890", foto.absolutePath)
        val rezeptId = rezept("Risotto")
        app.vm.einkaufspositionHinzufuegen("1", "Salz") {}
        app.vm.vormerkungHinzufuegen("", "Kaffee")
        app.vm.freienKalendereintragHinzufuegen("Grillen", LocalDate.now().toEpochDay())
        val geplant = AppHarness.Result<Int>()
        app.vm.rezeptplanungenHinzufuegen(listOf(rezeptId)) { geplant.set(it) }
        geplant.await(app)
        // Positions, reservations and calendar entries are added without callbacks, so the test
        // waits until each one is stored before exporting.
        app.untilStored { Unit.takeIf { einkaufspositionenSnapshot().size == 1 && vormerkungenSnapshot().size == 1 && freieKalendereintraegeSnapshot().size == 1 } }

        val zip = Uri.fromFile(File(app.context.cacheDir, "backup.zip"))
        val exportiert = AppHarness.Result<String>()
        // A null result means success. It is mapped to "ok" because the Result holds a String.
        app.vm.datenExportieren(zip) { exportiert.set(it ?: "ok") }
        assertEquals("ok", exportiert.await(app))
        val geloescht = AppHarness.Result<Unit>()
        app.vm.alleDatenLoeschen { geloescht.set(Unit) }
        geloescht.await(app)
        // Deleting everything empties the products and recipes before the import.
        assertTrue(app.stored { produkteSnapshot().isEmpty() && rezepteSnapshot().isEmpty() })

        val importiert = AppHarness.Result<String>()
        app.vm.datenImportieren(zip) { importiert.set(it ?: "ok") }
        assertEquals("ok", importiert.await(app))
        val produkt = app.stored { produkteSnapshot() }.single()
        // The product comes back with its category and its store price, and its photo path leads
        // to a non-empty file.
        assertEquals(listOf("Äpfel", "Obst", "Markt"), listOf(produkt.produkt.name, produkt.produkt.kategorie, produkt.ladenpreise.single().ladenpreis.ladenName))
        assertTrue(File(produkt.produkt.fotoPfad).length() > 0)
        assertEquals(listOf("Reis"), app.stored { rezeptzutatenSnapshot() }.map { it.bezeichnung })
        // Positions, reservations, plans and calendar entries each come back exactly once.
        assertEquals(listOf(1, 1, 1, 1), app.stored {
            listOf(einkaufspositionenSnapshot().size, vormerkungenSnapshot().size, rezeptplanungenSnapshot().size, freieKalendereintraegeSnapshot().size)
        })

        // A shared selection is no backup: the import refuses it and keeps the data.
        val auswahl = SelectionTransfer.createProductsShareIntent(app.context, app.stored { produkteSnapshot() })
        val abgelehnt = AppHarness.Result<String>()
        // The selection file goes straight to datenImportieren, which answers with a message, and
        // the one product stays.
        app.vm.datenImportieren(auswahl.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!) { abgelehnt.set(it ?: "imported") }
        assertEquals("Geteilte Rezepte und Produkte werden durch Öffnen der Datei importiert.", abgelehnt.await(app))
        assertEquals(1, app.stored { produkteSnapshot() }.size)
    }

    /** Shared products and recipes opened in the app are added; a known barcode is skipped and reported. */
    @Test
    fun sharedSelection() {
        // Birnen has a barcode and Trauben has none. Opening the shared file adds only Trauben
        // again, because Birnen's barcode is already stored.
        produkt("Birnen", "4009876543210")
        produkt("Trauben", null)
        rezept("Curry")
        val produkte = app.stored { produkteSnapshot() }
        val produktDatei = SelectionTransfer.createProductsShareIntent(app.context, produkte).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        open(produktDatei, SELECTION_MIME_TYPE)
        assertEquals("Hinzugefügt: 1 Produkte, 0 Rezepte. 1 Produkte mit bekanntem Barcode übersprungen.", toast())
        val kopie = app.stored { produkteSnapshot() }.filter { it.produkt.name == "Trauben" }
        assertEquals(2, kopie.size)
        // The copy is the later entry in the snapshot. It has no barcode and brings its store
        // price along.
        assertNull(kopie.last().produkt.barcode)
        assertEquals("Markt", kopie.last().ladenpreise.single().ladenpreis.ladenName)

        app.observe(app.vm.rezepte)
        val rezepte = app.until { app.vm.rezepte.value.takeIf { it.isNotEmpty() } }
        // The recipe share is built from the observed recipe list. Opening it adds a second
        // "Curry" with its own ingredient row, making two rows.
        val rezeptIntent = SelectionTransfer.createRecipesShareIntent(app.context, rezepte)
        open(rezeptIntent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!, rezeptIntent.type!!)
        assertEquals("Hinzugefügt: 0 Produkte, 1 Rezepte.", toast())
        assertEquals(listOf("Curry", "Curry"), app.stored { rezepteSnapshot() }.map { it.name })
        assertEquals(2, app.stored { rezeptzutatenSnapshot() }.size)
    }
}
