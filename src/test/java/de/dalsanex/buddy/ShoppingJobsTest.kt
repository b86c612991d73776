/*
 * End-to-end tests of the shopping list through the app's view model, under Robolectric with the
 * AppHarness rule. Each action is called on app.vm, and the test then waits in one of three ways:
 * on a callback captured in an AppHarness.Result, on an observed state through until, or on stored
 * rows through untilStored. The tests cover single positions, a shopping run from editing to a
 * completed list, combined positions with their summed quantity, and reservations taken onto the
 * list.
 */
package de.dalsanex.buddy

import de.dalsanex.buddy.data.EinkaufslisteStatus
import de.dalsanex.buddy.data.EinkaufspositionHerkunft
import de.dalsanex.buddy.data.EinkaufspositionsZusammenfassung
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShoppingJobsTest {
    @get:Rule
    val app = AppHarness()

    /**
     * Blocks until the save callback fires, so the positions are stored one after another in call
     * order.
     */
    private fun add(menge: String, bezeichnung: String) {
        val saved = AppHarness.Result<Unit>()
        app.vm.einkaufspositionHinzufuegen(menge, bezeichnung) { saved.set(Unit) }
        saved.await(app)
    }

    /** Add (blank names ignored), update and delete positions of the current list. */
    @Test
    fun shoppingListPositions() {
        app.observe(app.vm.aktuelleEinkaufsliste, app.vm.hasShoppingData)
        // A blank name never reaches the save callback. If it did, the error would fail the test.
        app.vm.einkaufspositionHinzufuegen("1", "   ") { error("a blank name is not saved") }
        add(" 2 ", " milch")
        add("", "Brot")
        val liste = app.until { app.vm.aktuelleEinkaufsliste.value?.takeIf { it.positionen.size == 2 } }
        // Names are trimmed and capitalized (" milch" becomes "Milch") and quantities are trimmed.
        // An empty quantity stays empty.
        assertEquals(listOf("Milch" to "2", "Brot" to ""), liste.sortiertePositionen.map { it.bezeichnung to it.menge })
        assertEquals(EinkaufslisteStatus.BEARBEITUNG, liste.einkaufsliste.status)
        assertTrue(app.vm.hasShoppingData.value)

        val milch = liste.sortiertePositionen.first()
        // The position is updated by its id, and the lower-case "hafermilch" comes back
        // capitalized, just as on adding.
        app.vm.einkaufspositionAktualisieren(milch.id, "1 l", "hafermilch")
        app.vm.einkaufspositionenLoeschen(listOf(liste.sortiertePositionen.last().id))
        // Neither the update nor the delete has a callback, so the wait requires both effects, one
        // position and the new quantity, before it reads the result.
        val danach = app.until { app.vm.aktuelleEinkaufsliste.value?.takeIf { it.positionen.size == 1 && it.positionen[0].menge == "1 l" } }
        assertEquals("Hafermilch", danach.positionen.single().bezeichnung)

        // After an empty list is created, exactly one shopping list is stored.
        app.vm.leereEinkaufslisteErstellen()
        assertEquals(1, app.untilStored { einkaufslistenSnapshot().takeIf { it.isNotEmpty() } }.size)
    }

    /** Start shopping, tick positions, edit again, finish, delete the completed list. */
    @Test
    fun shoppingRun() {
        app.observe(app.vm.aktuelleEinkaufsliste, app.vm.abgeschlosseneEinkaufslisten)
        add("", "Äpfel")
        add("", "Birnen")
        val liste = app.until { app.vm.aktuelleEinkaufsliste.value?.takeIf { it.positionen.size == 2 } }
        // Starting the run sets the status to EINKAUF. Ticking both positions and then unticking
        // the first leaves one bought position.
        app.vm.einkaufStarten()
        app.vm.einkaufspositionenGekauftSetzen(liste.positionen.map { it.id }, true)
        app.vm.einkaufspositionenGekauftSetzen(listOf(liste.positionen.first().id), false)
        app.until { app.vm.aktuelleEinkaufsliste.value?.takeIf { l -> l.einkaufsliste.status == EinkaufslisteStatus.EINKAUF && l.positionen.count { it.gekauft } == 1 } }
        // einkaufBearbeiten returns the list to BEARBEITUNG while the shopping run is open.
        app.vm.einkaufBearbeiten()
        app.until { app.vm.aktuelleEinkaufsliste.value?.takeIf { it.einkaufsliste.status == EinkaufslisteStatus.BEARBEITUNG } }

        val beendet = AppHarness.Result<Unit>()
        // Finishing moves the list to the completed lists with an end time and leaves no current
        // list.
        app.vm.einkaufBeenden { beendet.set(Unit) }
        beendet.await(app)
        val abgeschlossen = app.until { app.vm.abgeschlosseneEinkaufslisten.value.singleOrNull() }
        assertTrue(abgeschlossen.einkaufsliste.beendetAm != null)
        app.until { Unit.takeIf { app.vm.aktuelleEinkaufsliste.value == null } }

        val geloescht = AppHarness.Result<Int>()
        // The same id is passed twice, yet the callback reports one deleted list.
        app.vm.abgeschlosseneEinkaufslistenLoeschen(listOf(abgeschlossen.einkaufsliste.id, abgeschlossen.einkaufsliste.id)) { geloescht.set(it) }
        assertEquals(1, geloescht.await(app))
    }

    /** Combine positions under a name, save suggestions, rename the combination, dissolve it. */
    @Test
    fun combinePositions() {
        // Four positions that pair up by name. ids maps each stored name to its id.
        add("500 g", "Mehl")
        add("0,75 kg", "Weizenmehl")
        add("1", "Zucker")
        add("2", "Rohrzucker")
        val ids = app.untilStored { einkaufspositionenSnapshot().takeIf { it.size == 4 } }.associate { it.bezeichnung to it.id }

        // The combination takes the first selected position's id as its id and stores the
        // capitalized name. Its quantity, 500 g plus 0,75 kg, is stored as "1,25 kg" on both
        // members.
        app.vm.einkaufspositionenZusammenfassen(listOf(ids.getValue("Mehl"), ids.getValue("Weizenmehl")), "mehl") { error(it) }
        val mehl = app.untilStored { einkaufspositionenSnapshot().filter { it.zusammenfassungId != null }.takeIf { it.size == 2 } }
        assertTrue(mehl.all { it.zusammenfassungId == ids.getValue("Mehl") && it.zusammenfassungName == "Mehl" && it.zusammenfassungMenge == "1,25 kg" })

        val gespeichert = AppHarness.Result<Unit>()
        // Saving takes a list of ready combinations at once and reports through success and error
        // callbacks.
        app.vm.einkaufspositionenZusammenfassungenSpeichern(
            listOf(EinkaufspositionsZusammenfassung(listOf(ids.getValue("Zucker"), ids.getValue("Rohrzucker")), "Zucker")),
            onSuccess = { gespeichert.set(Unit) },
            onError = { error(it) },
        )
        gespeichert.await(app)
        // The update is addressed by the combination's id and sets the name and quantity on both
        // members, in place of the summed value.
        app.vm.einkaufspositionZusammenfassungAktualisieren(ids.getValue("Zucker"), "3 Pck.", "Süßes")
        app.untilStored { einkaufspositionenSnapshot().filter { it.zusammenfassungName == "Süßes" && it.zusammenfassungMenge == "3 Pck." }.takeIf { it.size == 2 } }

        // Dissolving by the Mehl combination's id clears the combination fields of both Mehl
        // positions.
        app.vm.einkaufspositionZusammenfassungAufloesen(ids.getValue("Mehl"))
        app.untilStored { einkaufspositionenSnapshot().filter { it.zusammenfassungId == null }.takeIf { it.size == 2 } }

        val fehler = AppHarness.Result<String>()
        // A single position cannot be combined, and the error callback reports why.
        app.vm.einkaufspositionenZusammenfassen(listOf(ids.getValue("Mehl")), "Allein") { fehler.set(it) }
        assertEquals("Bitte wähle mindestens zwei Positionen aus.", fehler.await(app))
    }

    /** Deleting the position a combination points at keeps the rest combined under another member. */
    @Test
    fun deletingTheLeadOfACombinationKeepsTheRestValid() {
        add("1", "A-Milch")
        add("2", "B-Milch")
        add("3", "C-Milch")
        // The ids are in stored order, and the combination below takes ids[0] as its id.
        val ids = app.untilStored { einkaufspositionenSnapshot().takeIf { it.size == 3 } }.map { it.id }
        app.vm.einkaufspositionenZusammenfassen(ids, "Milch") { error(it) }
        app.untilStored { einkaufspositionenSnapshot().takeIf { p -> p.all { it.zusammenfassungId == ids[0] } } }
        // Deleting the member whose id the combination carries moves the combination to ids[1] and
        // sums the rest again: 2 + 3 gives "5".
        app.vm.einkaufspositionenLoeschen(listOf(ids[0]))
        val rest = app.untilStored { einkaufspositionenSnapshot().takeIf { it.size == 2 } }
        assertTrue(rest.all { it.zusammenfassungId == ids[1] && it.zusammenfassungMenge == "5" })
        // With one member left, no combination remains, and its id becomes null.
        app.vm.einkaufspositionenLoeschen(listOf(ids[1]))
        assertNull(app.untilStored { einkaufspositionenSnapshot().singleOrNull() }.zusammenfassungId)
    }

    /** Reservations are added, changed, deleted and taken onto the list with their origin. */
    @Test
    fun reservations() {
        app.observe(app.vm.vormerkungen)
        // "kaffee" is stored as "Kaffee". The third, blank entry is not stored, so two
        // reservations remain.
        app.vm.vormerkungHinzufuegen("1", "kaffee")
        app.vm.vormerkungHinzufuegen("", "Tee")
        app.vm.vormerkungHinzufuegen("", " ")
        val vormerkungen = app.until { app.vm.vormerkungen.value.takeIf { it.size == 2 } }
        val kaffee = vormerkungen.first { it.bezeichnung == "Kaffee" }
        val tee = vormerkungen.first { it.bezeichnung == "Tee" }
        app.vm.vormerkungAktualisieren(kaffee.id, "2", "Kaffeebohnen")
        app.until { app.vm.vormerkungen.value.firstOrNull { it.bezeichnung == "Kaffeebohnen" && it.menge == "2" } }
        app.vm.vormerkungLoeschen(tee.id)
        app.until { app.vm.vormerkungen.value.takeIf { it.size == 1 } }

        // Taking a reservation over creates a position with origin VORMERKUNG and the
        // reservation's id, and removes the reservation from its list.
        app.vm.vormerkungenUebernehmen(listOf(kaffee.id))
        val position = app.untilStored { einkaufspositionenSnapshot().singleOrNull() }
        assertEquals("Kaffeebohnen", position.bezeichnung)
        assertEquals(EinkaufspositionHerkunft.VORMERKUNG, position.herkunft)
        assertEquals(kaffee.id, position.herkunftId)
        app.until { app.vm.vormerkungen.value.takeIf { it.isEmpty() } }
    }
}
