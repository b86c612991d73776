/*
 * Drives recipes, cookbooks, foodblogs, meal planning and the transfer of recipes to the shopping
 * list through the view model, and checks the stored rows. speichern saves a new recipe with fixed
 * preparation, page, note and unit texts and returns either the new id or the validation message,
 * so the tests can check the rules as well as successful saves. kochbuch saves a cookbook and
 * returns its id, which is then used for cookbook recipes. The planning test works in epoch days
 * counted from today, so its expected days are offsets such as heute + 1.
 */
package de.dalsanex.buddy

import de.dalsanex.buddy.data.EinkaufspositionHerkunft
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.RezeptEinkaufsuebernahme
import de.dalsanex.buddy.data.RezeptQuelle
import de.dalsanex.buddy.data.RezeptplanEinkaufsuebernahmeErgebnis
import de.dalsanex.buddy.data.Urteil
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecipeJobsTest {
    @get:Rule
    val app = AppHarness()

    /**
     * The result is (id, null) on success or (null, message) on failure; only one side is ever
     * set, through a single Result.
     */
    private fun speichern(
        name: String,
        personen: String = "4",
        quelle: RezeptQuelle = RezeptQuelle.EIGENES_REZEPT,
        kochbuchId: Long? = null,
        foodblogId: Long? = null,
        url: String = "",
        zutaten: List<Pair<String, String>> = listOf("Mehl" to "500 g", "Eier" to "2"),
    ): Pair<Long?, String?> {
        val ergebnis = AppHarness.Result<Pair<Long?, String?>>()
        // The first argument null makes this a new recipe. " Rühren.", " 12" and " Notiz" show how
        // each source keeps or trims these texts.
        app.vm.rezeptSpeichern(null, name, personen, "", " Rühren.", Urteil.GUT, quelle, kochbuchId, " 12", foodblogId, url,
            "", "Stück", " Notiz", zutaten, { ergebnis.set(it to null) }, { ergebnis.set(null to it) })
        return ergebnis.await(app)
    }

    private fun kochbuch(titel: String, cover: String = ""): Long {
        val id = AppHarness.Result<Long>()
        app.vm.kochbuchSpeichern(null, titel, "Autorin", cover, { id.set(it) }, { error(it) })
        return id.await(app)
    }

    /** Every validation message; saving own, cookbook and foodblog recipes; edit; delete; blog assignment. */
    @Test
    fun saveEditDeleteRecipes() {
        // Each call breaks one rule. A blank name fails, as do 0 persons and "-1" for a foodblog
        // recipe, which gets the quantity message instead. An ingredient whose amount is blank
        // does not count. A cookbook source needs a cookbook id, and an ftp address is not
        // accepted.
        assertEquals("Bitte gib einen Rezeptnamen ein.", speichern(" ").second)
        assertEquals("Bitte gib eine gültige Personenzahl ein.", speichern("Brot", personen = "0").second)
        assertEquals("Bitte gib eine gültige Rezeptmenge ein.", speichern("Brot", personen = "-1", quelle = RezeptQuelle.FOODBLOG).second)
        assertEquals("Bitte füge mindestens eine Zutat hinzu.", speichern("Brot", zutaten = listOf("Salz" to " ")).second)
        assertEquals("Bitte wähle ein Kochbuch aus.", speichern("Brot", quelle = RezeptQuelle.KOCHBUCH).second)
        assertEquals("Bitte gib eine gültige Webadresse ein.", speichern("Brot", quelle = RezeptQuelle.FOODBLOG, url = "ftp://x").second)

        // " brot" is stored as "Brot".
        val eigenes = speichern(" brot").first!!
        val buch = speichern("Kuchen", quelle = RezeptQuelle.KOCHBUCH, kochbuchId = kochbuch("Backen")).first!!
        val blogId = AppHarness.Result<Long>()
        app.vm.foodblogSpeichern(null, "Blog", " blog.example/ ", "", "", { blogId.set(it) }, { error(it) })
        val blog = speichern("Suppe", personen = "", quelle = RezeptQuelle.FOODBLOG, url = "suppe.example/rezept", foodblogId = blogId.await(app)).first!!

        val rezepte = app.stored { rezepteSnapshot() }.associateBy { it.id }
        assertEquals("Brot", rezepte.getValue(eigenes).name)
        // The own recipe keeps its preparation "Rühren." but stores an empty note. The foodblog
        // recipe below keeps "Notiz" and stores an empty preparation.
        assertEquals("" to "Rühren.", rezepte.getValue(eigenes).notiz to rezepte.getValue(eigenes).zubereitung)
        assertEquals("12", rezepte.getValue(buch).buchSeite)
        with(rezepte.getValue(blog)) {
            assertEquals(listOf("https://suppe.example/rezept", "", "Notiz", "Stück"), listOf(originalUrl, zubereitung, notiz, rezeptMengeEinheit))
            assertEquals(1, personen)
        }
        assertEquals("https://blog.example/", app.stored { foodblogsSnapshot() }.single().url)

        // Editing replaces the ingredients in their new order.
        val bearbeitet = AppHarness.Result<Long>()
        // Passing the stored recipe edits it in place, and the callback returns the same id; the
        // single new ingredient replaces both old ones.
        app.vm.rezeptSpeichern(rezepte.getValue(eigenes), "Brot", "2", "", "", null, RezeptQuelle.EIGENES_REZEPT, null, "", null, "",
            "", "", "", listOf("Wasser" to "300 ml"), { bearbeitet.set(it) }, { error(it) })
        assertEquals(eigenes, bearbeitet.await(app))
        assertEquals(listOf("Wasser"), app.stored { rezeptzutatenSnapshot() }.filter { it.rezeptId == eigenes }.map { it.bezeichnung })

        val zugeordnet = AppHarness.Result<String>()
        // Assigning the blog to the foodblog recipe succeeds. The same call for the own recipe
        // goes to the error callback.
        app.vm.rezeptFoodblogZuordnen(blog, blogId.await(app), { zugeordnet.set("ok") }, { error(it) })
        assertEquals("ok", zugeordnet.await(app))
        val abgelehnt = AppHarness.Result<String>()
        app.vm.rezeptFoodblogZuordnen(eigenes, blogId.await(app), { error("assigned") }, { abgelehnt.set(it) })
        assertEquals("Der Foodblog konnte diesem Rezept nicht zugeordnet werden.", abgelehnt.await(app))

        val geloescht = AppHarness.Result<Unit>()
        // Deleting the recipe also removes its ingredient rows.
        app.vm.rezeptLoeschen(rezepte.getValue(eigenes)) { geloescht.set(Unit) }
        geloescht.await(app)
        assertFalse(app.stored { rezepteSnapshot() }.any { it.id == eigenes })
        assertTrue(app.stored { rezeptzutatenSnapshot() }.none { it.rezeptId == eigenes })
    }

    /** A recipe's ingredients, then the planned recipes with a reservation, onto the list. */
    @Test
    fun recipesOntoTheShoppingList() {
        val id = speichern("Pfannkuchen").first!!
        // rezepte follows the database only while it is collected, so it is observed before its
        // value is polled.
        app.observe(app.vm.rezepte)
        val rezept = app.until { app.vm.rezepte.value.singleOrNull() }
        val anzahl = AppHarness.Result<Int>()
        // Only the first sorted ingredient is passed, so one position is made. It records REZEPT,
        // the recipe id and name, and the ingredient's id.
        app.vm.rezeptZurEinkaufslisteHinzufuegen(rezept.rezept, rezept.sortierteZutaten.take(1), { anzahl.set(it) }, { error(it) })
        assertEquals(1, anzahl.await(app))
        val position = app.stored { einkaufspositionenSnapshot() }.single()
        assertEquals(listOf<Any?>(EinkaufspositionHerkunft.REZEPT, id, "Pfannkuchen", rezept.sortierteZutaten[0].id),
            listOf(position.herkunft, position.herkunftId, position.herkunftName, position.herkunftEintragId))

        app.vm.vormerkungHinzufuegen("", "Zucker")
        val vormerkung = app.untilStored { vormerkungenSnapshot().singleOrNull() }
        val ergebnis = AppHarness.Result<RezeptplanEinkaufsuebernahmeErgebnis>()
        // The whole recipe and the reservation go to the list together. The list then holds three
        // entries, so the ingredient taken over earlier is not added again.
        app.vm.rezeptplanZurEinkaufslisteHinzufuegen(listOf(RezeptEinkaufsuebernahme(rezept.rezept, rezept.sortierteZutaten)), listOf(vormerkung.id),
            { ergebnis.set(it) }, { error(it) })
        assertEquals(RezeptplanEinkaufsuebernahmeErgebnis(1, 1, 1), ergebnis.await(app))
        assertEquals(listOf("Mehl", "Eier", "Zucker"), app.stored { einkaufspositionenSnapshot() }.map { it.bezeichnung })

        val fehler = AppHarness.Result<String>()
        // An empty ingredient selection is refused with its own message.
        app.vm.rezeptZurEinkaufslisteHinzufuegen(rezept.rezept, emptyList(), { error("added") }, { fehler.set(it) })
        assertEquals("Bitte wähle mindestens eine Zutat aus.", fehler.await(app))
    }

    /** Plan recipes on free days, change persons, day, days, swap, insert, delete; free entries. */
    @Test
    fun planning() {
        // Days are epoch days. The free entry for today is stored with its title trimmed to
        // "Grillen", and the blank title is not stored.
        val heute = LocalDate.now().toEpochDay()
        app.vm.freienKalendereintragHinzufuegen("  Grillen ", heute)
        app.vm.freienKalendereintragHinzufuegen(" ", heute)
        val frei = app.untilStored { freieKalendereintraegeSnapshot().singleOrNull() }
        assertEquals("Grillen", frei.titel)
        val a = speichern("A").first!!
        val b = speichern("B").first!!
        val geplant = AppHarness.Result<Int>()
        // The list [a, b, a] plans two recipes, so the repeated a is counted once. A lands on
        // heute + 1 and B on heute + 2.
        app.vm.rezeptplanungenHinzufuegen(listOf(a, b, a)) { geplant.set(it) }
        assertEquals(2, geplant.await(app))
        fun plan() = app.stored { rezeptplanungenSnapshot() }.associateBy { it.rezeptId }
        assertEquals(mapOf(a to heute + 1, b to heute + 2), plan().mapValues { it.value.geplanterTag })
        val planA = plan().getValue(a).id
        val planB = plan().getValue(b).id

        app.vm.rezeptplanungPersonenAktualisieren(planA, 6)
        app.vm.rezeptplanungPersonenAktualisieren(planA, 0)
        app.untilStored { plan().getValue(a).takeIf { it.personen == 6 } }
        // Swapping A onto heute + 2 moves B to A's old day, heute + 1.
        app.vm.rezeptplanungTauschen(planA, heute + 2)
        app.untilStored { plan().takeIf { it.getValue(a).geplanterTag == heute + 2 && it.getValue(b).geplanterTag == heute + 1 } }
        app.vm.rezeptplanungTageAktualisieren(planB, 2)
        app.vm.rezeptplanungTageAktualisieren(planB, 3)
        app.untilStored { plan().getValue(b).takeIf { it.tage == 2 } }
        // B now spans the days after today, so A is pushed on when B is inserted again before it.
        app.vm.rezeptplanungTagAktualisieren(planA, heute + 5)
        // B spans two days, so inserting it at heute + 5 gives it heute + 5 and heute + 6, and A
        // moves on to heute + 7.
        app.vm.rezeptplanungEinfuegen(planB, heute + 5)
        app.untilStored { plan().takeIf { it.getValue(b).geplanterTag == heute + 5 && it.getValue(a).geplanterTag == heute + 7 } }
        // The free day cannot be taken by a swap.
        app.vm.rezeptplanungTauschen(planA, heute)
        // A null day takes A off the calendar but keeps its plan row.
        app.vm.rezeptplanungTagAktualisieren(planA, null)
        app.untilStored { plan().getValue(a).takeIf { it.geplanterTag == null } }

        app.vm.rezeptplanungLoeschen(planB)
        app.vm.freienKalendereintragLoeschen(frei.id)
        // Unit.takeIf gives until() a non-null value only once both conditions hold together.
        app.untilStored { Unit.takeIf { rezeptplanungenSnapshot().size == 1 && freieKalendereintraegeSnapshot().isEmpty() } }
    }

    /** A cookbook is saved with its cover, edited, and deleted with the cover's files. */
    @Test
    fun cookbooks() {
        // The cover lies in the photo folder, and deleting the cookbook must delete the file.
        val fotos = File(app.context.filesDir, "product_photos").apply { mkdirs() }
        val cover = File(fotos, "cover.jpg").apply { writeText("c") }
        val id = kochbuch(" Backen ", cover.absolutePath)
        val buch = app.stored { kochbuecherSnapshot() }.single()
        // The title " Backen " is stored trimmed. erstelltAm is taken from the stored row because
        // it is set when the cookbook is saved.
        assertEquals(Kochbuch(id, "Backen", "Autorin", cover.absolutePath, buch.erstelltAm), buch)
        // A new cookbook has no recipes.
        assertEquals(0, app.stored { anzahlRezepteFuerKochbuch(id) })

        val doppelt = AppHarness.Result<String>()
        // "backen" with a different author is still refused. The message passed on contains
        // "UNIQUE", so it is the database's unique-constraint error rather than a validation text.
        app.vm.kochbuchSpeichern(null, "backen", "autorin", "", { error("saved twice") }, { doppelt.set(it) })
        assertTrue(doppelt.await(app).contains("UNIQUE"))

        val geloescht = AppHarness.Result<Unit>()
        // Deleting the cookbook removes its row and its cover file.
        app.vm.kochbuchLoeschen(buch, { geloescht.set(Unit) }, { error(it) })
        geloescht.await(app)
        assertTrue(app.stored { kochbuecherSnapshot() }.isEmpty())
        assertFalse(cover.exists())
        assertNull(app.stored { kochbuecherSnapshot() }.firstOrNull())
    }
}
