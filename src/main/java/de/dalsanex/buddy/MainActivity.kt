/*
 * Shows the onboarding until it has been completed once, then the account screen. It also turns
 * VIEW intents into an invitation prompt or an import. The onboarding flag lives in the
 * "suma_buddy" preferences and is mirrored in Compose state, so finishing the onboarding switches
 * screens at once. Shared files are read off the main thread, handed to MainViewModel, and
 * reported in a long toast. handleIntent runs for the intent that started the activity and for
 * every intent that arrives later.
 */
package de.dalsanex.buddy

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.lifecycleScope
import de.dalsanex.buddy.data.AuswahlImportErgebnis
import de.dalsanex.buddy.data.FamilyInvitationLink
import de.dalsanex.buddy.ui.AccountScreen
import de.dalsanex.buddy.ui.MainViewModel
import de.dalsanex.buddy.ui.OnboardingScreen
import de.dalsanex.buddy.ui.SELECTION_MIME_TYPE
import de.dalsanex.buddy.ui.SHOPPING_LIST_MIME_TYPE
import de.dalsanex.buddy.ui.SelectionTransfer
import de.dalsanex.buddy.ui.ShoppingListTransfer
import de.dalsanex.buddy.ui.theme.SuMaBuddyTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The start: the onboarding until it has been completed once, then the family screen. Invitation
 * links and shared shopping lists or selections handed to the activity are opened here.
 */
class MainActivity : ComponentActivity() {
    /**
     * Activity-scoped MainViewModel; the account screen's callbacks are bound to its methods.
     */
    val viewModel: MainViewModel by viewModels()
    /**
     * Compose state: setting it shows the invitation on AccountScreen, and the dismiss callback
     * resets it to null to hide it.
     */
    private var invitationUri by mutableStateOf<Uri?>(null)
    /**
     * Compose state copy of the preference, so onComplete's write switches the content without
     * recreating the activity.
     */
    private var onboardingCompleted by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("suma_buddy", MODE_PRIVATE)
        onboardingCompleted = preferences.getBoolean(ONBOARDING_COMPLETED, false)
        // Only on a fresh start: after recreation savedInstanceState is non-null and the same
        // intent would otherwise be imported or prompted a second time.
        if (savedInstanceState == null) handleIntent(intent)
        setContent {
            SuMaBuddyTheme {
                // The flag is read once in onCreate and only ever goes from false to true here.
                if (!onboardingCompleted) {
                    OnboardingScreen(
                        isPreview = false,
                        onComplete = {
                            preferences.edit().putBoolean(ONBOARDING_COMPLETED, true).apply()
                            onboardingCompleted = true
                        },
                        onExitPreview = {},
                    )
                } else {
                    // Collected only in the signed-in branch, so the account flow is not observed
                    // during onboarding.
                    val state by viewModel.accountState.collectAsState()
                    AccountScreen(
                        state = state,
                        onSignIn = viewModel::signIn,
                        onSignOut = viewModel::signOut,
                        onCheck = viewModel::checkAccountSession,
                        onTestGuest = viewModel::testGuestAccess,
                        invitationUri = invitationUri,
                        onAcceptInvitation = viewModel::acceptFamilyInvitation,
                        onDismissInvitation = { invitationUri = null },
                        onInvite = viewModel::createFamilyInvitation,
                        onRefreshFamily = viewModel::refreshFamily,
                        onInvitationShared = viewModel::invitationShared,
                        onBack = ::finish,
                    )
                }
            }
        }
    }

    /**
     * A running activity gets later links and files here; they are routed the same way as in
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Anything but ACTION_VIEW with a data URI is ignored without feedback.
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        // Invitation links are matched before any MIME check, so they never reach the file import.
        if (FamilyInvitationLink.matches(uri)) {
            invitationUri = uri
            return
        }
        // The intent's own type is preferred; the content resolver is asked only when the sender
        // gave none, and an unknown type ends in the error toast.
        when (intent.type ?: contentResolver.getType(uri)) {
            SHOPPING_LIST_MIME_TYPE -> lifecycleScope.launch {
                // runCatching wraps the read as a Result, so a failing file turns into a toast,
                // not a crash. The lambdas then run back on lifecycleScope's main dispatcher.
                // Example: anzahl 3 shows "3 Einträge übernommen."
                withContext(Dispatchers.IO) { runCatching { ShoppingListTransfer.read(this@MainActivity, uri) } }
                    .onSuccess { positionen ->
                        viewModel.einkaufspositionenImportieren(positionen) { anzahl, fehler ->
                            show(fehler ?: if (anzahl == 1) "1 Eintrag übernommen." else "$anzahl Einträge übernommen.")
                        }
                    }
                    .onFailure { show(it.message ?: "Die Einkaufsliste konnte nicht importiert werden.") }
            }
            SELECTION_MIME_TYPE -> lifecycleScope.launch {
                // The file is prepared on IO and the view model adds it; a reported error text
                // takes precedence over the result message.
                withContext(Dispatchers.IO) { runCatching { SelectionTransfer.prepareImport(this@MainActivity, uri) } }
                    .onSuccess { prepared ->
                        viewModel.auswahldatenImportieren(prepared) { ergebnis, fehler ->
                            show(fehler ?: ergebnis?.let(::importMeldung).orEmpty())
                        }
                    }
                    .onFailure { show(it.message ?: "Die geteilten Inhalte konnten nicht importiert werden.") }
            }
            else -> show("Diese Datei kann Suma Buddy nicht öffnen.")
        }
    }

    /**
     * Example: produkte 3, rezepte 1 and two skipped ids give "Hinzugefügt: 3 Produkte, 1 Rezepte.
     * 2 Produkte mit bekanntem Barcode übersprungen."
     */
    private fun importMeldung(ergebnis: AuswahlImportErgebnis): String = buildString {
        append("Hinzugefügt: ${ergebnis.produkte} Produkte, ${ergebnis.rezepte} Rezepte.")
        if (ergebnis.uebersprungeneProduktIds.isNotEmpty()) {
            append(" ${ergebnis.uebersprungeneProduktIds.size} Produkte mit bekanntem Barcode übersprungen.")
        }
    }

    private fun show(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private companion object {
        // Key of the boolean in the "suma_buddy" preferences, written once when the onboarding
        // completes.
        const val ONBOARDING_COMPLETED = "onboarding_completed"
    }
}
