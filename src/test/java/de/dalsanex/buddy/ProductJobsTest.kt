/*
 * Drives the product features through the view model of the running activity and checks the
 * results in stored data or in the catalog state. Each step calls a view-model method with
 * callbacks, waits on an AppHarness.Result or polls the repository, and then reads snapshots.
 * neuesProdukt creates a product with fixed values (500 g, GUT, the note " lecker") and waits
 * until it gets the new id. Photo files are placed under filesDir/product_photos so the tests can
 * check which files survive editing, deleting and clearing all data.
 */
package de.dalsanex.buddy

import de.dalsanex.buddy.data.CatalogDao
import de.dalsanex.buddy.data.Mengeneinheit
import de.dalsanex.buddy.data.Produkt
import de.dalsanex.buddy.data.StandardUnitPrice
import de.dalsanex.buddy.data.Urteil
import de.dalsanex.buddy.data.calculateStandardUnitPrice
import de.dalsanex.buddy.ui.CatalogUiState
import java.io.File
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductJobsTest {
    @get:Rule
    val app = AppHarness()

    /**
     * Returns the id the success callback delivers; any error message is passed to error(). The
     * kategorie, laden, preis and foto arguments default to empty strings.
     */
    private fun neuesProdukt(name: String, barcode: String?, kategorie: String = "", laden: String = "", preis: String = "", foto: String = ""): Long {
        val id = AppHarness.Result<Long>()
        app.vm.neuesProdukt(name, "500", Mengeneinheit.G, barcode, foto, Urteil.GUT, " lecker", kategorie, laden, preis, { id.set(it) }, { error(it) })
        return id.await(app)
    }

    /**
     * The save finishes off the test thread, so this polls until a product with that id is stored.
     */
    private fun produkt(id: Long): Produkt = app.untilStored { produkteSnapshot().firstOrNull { it.produkt.id == id } }.produkt

    /** A new product with quantity, barcode, category, store and first price shows in the catalog. */
    @Test
    fun newProductWithStoreAndPrice() {
        // The catalog state follows the database only while it is collected, so it is observed
        // first, and the Empty state is awaited before the product is added.
        app.observe(app.vm.catalogUiState)
        app.until { app.vm.catalogUiState.value as? CatalogUiState.Empty }
        // The lowercase and space-padded inputs come back as "Haferflocken", "Obst & Gemüse" and
        // "Aldi". The price "1,29 €" becomes 1.29, and the fixed note " lecker" becomes "Lecker".
        val id = neuesProdukt(" haferflocken", "4001234567890", kategorie = " obst & gemüse", laden = "aldi", preis = "1,29 €")
        val eintrag = app.until { (app.vm.catalogUiState.value as? CatalogUiState.Content)?.produkte?.singleOrNull() }
        assertEquals(id, eintrag.produkt.id)
        assertEquals("Haferflocken", eintrag.produkt.name)
        // The quantity string "500 g" is built from the value "500" and the unit G.
        assertEquals("500 g", eintrag.produkt.menge)
        assertEquals("Lecker", eintrag.produkt.notiz)
        assertEquals("Obst & Gemüse", eintrag.produkt.kategorie)
        val laden = eintrag.ladenpreise.single()
        assertEquals("Aldi", laden.ladenpreis.ladenName)
        assertEquals(BigDecimal("1.29"), laden.aktuellerPreis!!.betrag)
        // The price entry also carries the product's quantity value and unit.
        assertEquals("500" to Mengeneinheit.G, laden.aktuellerPreis!!.mengeWert to laden.aktuellerPreis!!.mengeneinheit)

        // Without a store, no store and no price are stored; a taken barcode gives its message.
        val ohneLaden = neuesProdukt("Salz", null, kategorie = "Gewürze")
        // Without a store name, the product has no store entries at all. Its new category,
        // "Gewürze", is still added to the category table.
        assertTrue(app.untilStored { produkteSnapshot().first { it.produkt.id == ohneLaden } }.ladenpreise.isEmpty())
        assertTrue(app.stored { kategorienSnapshot() }.any { it.name == "Gewürze" })
        val fehler = AppHarness.Result<String>()
        // A second product with the same barcode fails. The success callback fails the test, and
        // the error callback carries the message checked below.
        app.vm.neuesProdukt("Kopie", "", null, "4001234567890", "", Urteil.GUT, "", "", "", "", { error("saved") }, { fehler.set(it) })
        assertEquals("Dieser Barcode gehört bereits zu einem anderen Produkt.", fehler.await(app))
    }

    /** Editing replaces the photo (old files go), deleting removes the product and its photo. */
    @Test
    fun editAndDeleteProduct() {
        // The view model deletes photo files in this folder when a product's photo is replaced or
        // the product is deleted.
        val fotos = File(app.context.filesDir, "product_photos").apply { mkdirs() }
        val altesFoto = File(fotos, "alt.jpg").apply { writeText("x") }
        val neuesFoto = File(fotos, "neu.jpg").apply { writeText("y") }
        val id = neuesProdukt("Quark", null, foto = altesFoto.absolutePath)

        val gespeichert = AppHarness.Result<Unit>()
        // The barcode "  " and the category " " are stored as null, the name "magerquark" becomes
        // "Magerquark", and 250 with G becomes "250 g".
        app.vm.produktSpeichern(produkt(id), "magerquark", "250", Mengeneinheit.G, "  ", neuesFoto.absolutePath, Urteil.GEHT_SO, "", " ", { gespeichert.set(Unit) }, { error(it) })
        gespeichert.await(app)
        val bearbeitet = produkt(id)
        assertEquals(listOf("Magerquark", "250 g", neuesFoto.absolutePath), listOf(bearbeitet.name, bearbeitet.menge, bearbeitet.fotoPfad))
        assertNull(bearbeitet.barcode)
        assertNull(bearbeitet.kategorie)
        // Replacing the photo path deletes the previous file.
        assertFalse(altesFoto.exists())

        val verknuepft = AppHarness.Result<Boolean>()
        // The product is put on the shopping list first, so the check after the delete shows what
        // happens to a position linked to a deleted product.
        app.vm.verknuepftesProduktZurEinkaufslisteHinzufuegen(bearbeitet) { verknuepft.set(it) }
        verknuepft.await(app)
        val geloescht = AppHarness.Result<Unit>()
        app.vm.produktLoeschen(bearbeitet) { geloescht.set(Unit) }
        geloescht.await(app)
        assertTrue(app.stored { produkteSnapshot() }.isEmpty())
        assertFalse(neuesFoto.exists())
        // The position outlives the product, and its produktId is cleared to null.
        assertNull(app.stored { einkaufspositionenSnapshot() }.single().produktId)
    }

    /** Prices per store, renaming a store (a duplicate name gets its message), deleting it. */
    @Test
    fun pricesAndStores() {
        // "lidl", "LIDL" and "Lidl" all count as one store, so there are only two store entries in
        // the end. The negative price is never saved, and its callback is not awaited.
        val id = neuesProdukt("Kaffee", null, laden = "Aldi", preis = "4,99")
        val gespeichert = AppHarness.Result<Unit>()
        app.vm.preisHinzufuegen(id, "lidl", "2,49") { gespeichert.set(Unit) }
        gespeichert.await(app)
        val zweiter = AppHarness.Result<Unit>()
        app.vm.preisHinzufuegen(id, "LIDL", "2.59") { zweiter.set(Unit) }
        zweiter.await(app)
        app.vm.preisHinzufuegen(id, "Lidl", "-1") { error("a negative price is not saved") }
        // Polls until both store entries are stored, because the last call may still be running.
        val laeden = app.untilStored { produkteSnapshot().single().ladenpreise.takeIf { it.size == 2 } }
        val lidl = laeden.first { it.ladenpreis.ladenName == "Lidl" }
        // The history lists the newest price first: 2.59, then 2.49.
        assertEquals(listOf("2.59", "2.49"), lidl.verlauf.map { it.betrag.toPlainString() })

        val fehler = AppHarness.Result<String>()
        // "aldi" clashes with the existing "Aldi" regardless of case, so the error callback gets
        // the message.
        app.vm.ladenpreisUmbenennen(lidl.ladenpreis, "aldi", { error("renamed") }, { fehler.set(it) })
        assertEquals("Für dieses Produkt ist bereits ein Laden mit diesem Namen vorhanden.", fehler.await(app))
        val umbenannt = AppHarness.Result<Unit>()
        app.vm.ladenpreisUmbenennen(lidl.ladenpreis, "netto", { umbenannt.set(Unit) }, { error(it) })
        umbenannt.await(app)
        val geloescht = AppHarness.Result<Unit>()
        app.vm.ladenpreisLoeschen(laeden.first { it.ladenpreis.ladenName == "Aldi" }.ladenpreis) { geloescht.set(Unit) }
        geloescht.await(app)
        // After "netto" is stored as "Netto" and Aldi is deleted, one store is left.
        assertEquals(listOf("Netto"), app.stored { produkteSnapshot() }.single().ladenpreise.map { it.ladenpreis.ladenName })

        // The amounts are scaled to a standard unit: 2.49 for 500 g is 2.49 × 1000 / 500 = 4.98
        // per kg, 0.90 for 750 ml is 1.20 per l, and 3.00 for 6 pieces is 0.50 per piece. A
        // quantity of 0 gives null.
        assertEquals(StandardUnitPrice(BigDecimal("4.98"), "kg"), calculateStandardUnitPrice(BigDecimal("2.49"), "500", Mengeneinheit.G))
        assertEquals(StandardUnitPrice(BigDecimal("1.20"), "l"), calculateStandardUnitPrice(BigDecimal("0.90"), "750", Mengeneinheit.ML))
        assertEquals(StandardUnitPrice(BigDecimal("0.50"), "Stück"), calculateStandardUnitPrice(BigDecimal("3.00"), "6", Mengeneinheit.STUECK))
        assertNull(calculateStandardUnitPrice(BigDecimal("3.00"), "0", Mengeneinheit.KG))
    }

    /** A linked product goes onto the list or the reservations once; a second time is refused. */
    @Test
    fun linkedProductOntoListOrReserved() {
        val produkt = produkt(neuesProdukt("Butter", null))
        // There is one slot per call, and each one is awaited before the next call so the calls
        // don't overlap.
        val ergebnisse = List(4) { AppHarness.Result<Boolean>() }
        app.vm.verknuepftesProduktZurEinkaufslisteHinzufuegen(produkt) { ergebnisse[0].set(it) }
        assertTrue(ergebnisse[0].await(app))
        app.vm.verknuepftesProduktZurEinkaufslisteHinzufuegen(produkt) { ergebnisse[1].set(it) }
        // Each second attempt returns false, and exactly one shopping-list position and one
        // reservation remain.
        assertFalse(ergebnisse[1].await(app))
        app.vm.verknuepftesProduktVormerken(produkt) { ergebnisse[2].set(it) }
        assertTrue(ergebnisse[2].await(app))
        app.vm.verknuepftesProduktVormerken(produkt) { ergebnisse[3].set(it) }
        assertFalse(ergebnisse[3].await(app))
        val position = app.stored { einkaufspositionenSnapshot() }.single()
        // The position copies the product's name and its quantity "500 g", and it links back by
        // produktId.
        assertEquals(listOf("Butter", "500 g", produkt.id), listOf(position.bezeichnung, position.menge, position.produktId))
        assertEquals(produkt.id, app.stored { vormerkungenSnapshot() }.single().produktId)
    }

    /** Deleting all data empties every table and the photo folder; default categories return. */
    @Test
    fun deleteAllData() {
        // This file belongs to no product, yet it must go too, because deleting all data empties
        // the whole photo folder.
        val foto = File(app.context.filesDir, "product_photos").apply { mkdirs() }.resolve("p.jpg").apply { writeText("x") }
        neuesProdukt("Tee", "12345670", kategorie = "Heißgetränke", laden = "Aldi", preis = "1")
        // vormerkungHinzufuegen takes no callback, so the test waits by polling the stored
        // reservations.
        app.vm.vormerkungHinzufuegen("", "Honig")
        app.untilStored { vormerkungenSnapshot().singleOrNull() }
        val fertig = AppHarness.Result<Unit>()
        app.vm.alleDatenLoeschen { fertig.set(Unit) }
        fertig.await(app)
        assertTrue(app.stored { produkteSnapshot().isEmpty() && vormerkungenSnapshot().isEmpty() })
        // The custom category "Heißgetränke" is gone, and exactly the standard categories are
        // back.
        assertEquals(CatalogDao.STANDARD_KATEGORIEN.sorted(), app.stored { kategorienSnapshot() }.map { it.name }.sorted())
        assertFalse(foto.exists())
    }
}
