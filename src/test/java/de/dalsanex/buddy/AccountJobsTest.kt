/*
 * Robolectric UI tests for sign-in, guest access, session restore and family invitations. The app
 * runs against a stub process that is started once for the whole class. Per test, the rules run in
 * order: TestName records the method, then the Compose rule, then AppHarness. AppHarness's block
 * picks the account address and key by test name and, for one test, stores an expired session.
 * Each test drives the screen through visible texts and waits up to ten seconds for each expected
 * text.
 */
package de.dalsanex.buddy

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import de.dalsanex.buddy.data.AccountSessionStore
import de.dalsanex.buddy.data.FamilyInvitationLink
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    companion object {
        const val EMAIL = "test@example.org"
        const val KEY = "sb_publishable_test"
        lateinit var stub: StubProcess

        @BeforeClass @JvmStatic
        fun startStub() {
            // The stub gets the e-mail, password and key. The tests expect "geheim" to succeed and
            // "falsch" to fail.
            stub = StubProcess("AccountStub.java", EMAIL, "geheim", KEY)
        }

        @AfterClass @JvmStatic
        fun stopStub() = stub.close()

        /** Settings as a run here gives them: the stand-in's address and its key. */
        fun settings(url: String = stub.url, key: String = KEY) {
            System.setProperty("suma.account.url", url)
            System.setProperty("suma.account.key", key)
        }
    }

    /**
     * Order 0 makes TestName the outer rule, so name.methodName is already set when the AppHarness
     * block reads it.
     */
    @get:Rule(order = 0)
    val name = TestName()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 2)
    val app = AppHarness { context ->
        when (name.methodName) {
            "noConnection" -> settings(url = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
            "missingKey" -> settings(key = "")
            else -> settings()
        }
        // Signs in directly with the password grant to obtain a real session. expires_at is then
        // set to one second before now, in epoch seconds.
        if (name.methodName == "storedSessionIsRestored") {
            // A session stored by an earlier start, already expired, so the start refreshes it.
            val connection = URL("${stub.url}/auth/v1/token?grant_type=password").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("apikey", KEY)
            connection.doOutput = true
            connection.outputStream.use { it.write("""{"email":"$EMAIL","password":"geheim"}""".toByteArray()) }
            val session = JSONObject(connection.inputStream.bufferedReader().readText())
            AccountSessionStore(context).write(session.put("expires_at", System.currentTimeMillis() / 1000 - 1))
        }
    }

    /** Clicks a button once it is enabled; the screen disables all of them while a request runs. */
    private fun click(text: String, scroll: Boolean = true) {
        // Waits for an enabled node with exactly this text. onNodeWithText then expects a single
        // match. Buttons in the dialog pass scroll = false.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    }

    /**
     * Matches substrings and only waits; a missing text ends the test through the wait's timeout.
     */
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(password: String) {
        // Waits until exactly two enabled text fields exist. By position, the first takes the
        // e-mail and the second the password.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(EMAIL)
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(password)
        click("Anmelden")
    }

    /** Wrong password, sign in, check the account, sign out. */
    @Test
    fun signInCheckAndSignOut() {
        // The wrong password comes first, so the error text and the later success are both
        // checked.
        signIn("falsch")
        shows("E-Mail-Adresse oder Passwort ist nicht korrekt.")
        signIn("geheim")
        shows("Angemeldet als $EMAIL")
        click("Konto prüfen")
        shows("Verbindung erfolgreich geprüft.")
        click("Abmelden")
        shows("Abgemeldet.")
        compose.onNodeWithText("Anmelden").assertExists()
    }

    /** A stored session is restored at start, refreshed on the way. */
    @Test
    fun storedSessionIsRestored() {
        shows("Angemeldet als $EMAIL")
        shows("Noch nicht mit einer Familie verbunden.")
    }

    /** The debug build's guest access, and a guest's sign-out asks first. */
    @Test
    fun guestAccessAndConfirmedSignOut() {
        click("Test-Gastzugang erproben (Entwicklung)")
        shows("Gastzugang eingerichtet.")
        shows("Gastzugang aktiv")
        click("Abmelden")
        shows("Gastzugang entfernen?")
        click("Gastzugang entfernen", scroll = false)
        shows("Abgemeldet.")
    }

    /** Without a connection the sign-in says so. */
    @Test
    fun noConnection() {
        signIn("geheim")
        shows("Keine Verbindung. Bitte prüfe dein Internet und versuche es erneut.")
    }

    /** A build without a publishable key says that the connection is not set up. */
    @Test
    fun missingKey() {
        signIn("geheim")
        shows("Die Verbindung ist noch nicht eingerichtet.")
    }

    /** Refresh the status, share an invitation link, accept it from the link as a guest. */
    @Test
    fun familyInvitation() {
        signIn("geheim")
        shows("Noch nicht mit einer Familie verbunden.")
        click("Familienstatus aktualisieren")
        shows("Noch nicht mit einer Familie verbunden.")
        click("Person einladen")
        shows("Einladung erstellt.")
        // app.until repeats the lookup until an activity was started. That activity is a chooser
        // whose EXTRA_INTENT holds the shared text, and the text's last line is the link.
        val chooser = app.until { shadowOf(app.vm.getApplication<android.app.Application>()).nextStartedActivity }
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = Uri.parse(text.substringAfterLast("\n"))
        assertTrue(FamilyInvitationLink.matches(link))
        // One person: the inviter alone.
        shows("Dauerhaft verbunden · 1 Personen")

        click("Abmelden")
        shows("Abgemeldet.")
        // The link reaches MainActivity as a VIEW intent, the way a tap on it outside the app
        // would.
        app.start(Intent(Intent.ACTION_VIEW, link, app.context, MainActivity::class.java))
        shows("Einladung zur Familie")
        click("Verbindung annehmen")
        shows("Du bist jetzt mit deiner Familie verbunden.")
        // The count rises from 1 to 2 once the link is accepted.
        shows("Dauerhaft verbunden · 2 Personen")
        compose.onNodeWithText("Einladung zur Familie").assertDoesNotExist()
    }

    /** An invitation link without a valid token shows its text. */
    @Test
    fun invalidInvitationLink() {
        app.start(Intent(Intent.ACTION_VIEW, Uri.parse("sumabuddy://einladung?token=abc"), app.context, MainActivity::class.java))
        shows("Dieser Einladungslink ist ungültig.")
        // Declining closes the invitation screen.
        click("Einladung ablehnen")
        compose.onNodeWithText("Einladung zur Familie").assertDoesNotExist()
        assertEquals(null, FamilyInvitationLink.token(Uri.parse("sumabuddy://einladung?token=abc")))
    }
}
