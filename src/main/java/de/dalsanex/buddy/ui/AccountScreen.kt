/*
 * Renders the family and account screen in Compose, reading everything from an AccountState and
 * reporting each user action through the callbacks, so it never changes account data itself. Its
 * own state holds only the sign-in field text and whether the guest-exit dialog is open. Two
 * effects feed state changes back to the caller. One dismisses a pending invitation once state
 * reports that same token as accepted. The other opens a share chooser whenever state carries an
 * invitation link and then calls onInvitationShared. The body shows an invitation section when a
 * URI is present, then either account and family controls or a sign-in form, depending on userId.
 */
package de.dalsanex.buddy.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.dalsanex.buddy.BuildConfig
import de.dalsanex.buddy.data.AccountState
import de.dalsanex.buddy.data.FamilyInvitationLink

/**
 * In the scrolling column, every button except the one calling onBack is disabled while state.busy
 * is true, so a running operation cannot be triggered again from there; the top-bar back button
 * and the guest-exit dialog buttons stay enabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    state: AccountState,
    onSignIn: (String, String) -> Unit,
    onSignOut: () -> Unit,
    onCheck: () -> Unit,
    onTestGuest: () -> Unit,
    invitationUri: Uri?,
    onAcceptInvitation: (String) -> Unit,
    onDismissInvitation: () -> Unit,
    onInvite: () -> Unit,
    onRefreshFamily: () -> Unit,
    onInvitationShared: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Null both when there is no URI and when FamilyInvitationLink.token yields null for it; the
    // second case is what shows the invalid-link text below.
    val invitationToken = invitationUri?.let(FamilyInvitationLink::token)
    // Keyed on both tokens so it re-runs when either changes; the invitation is dismissed only
    // when the accepted token equals the pending one, so an accepted token from some other
    // invitation leaves this one on screen.
    LaunchedEffect(state.acceptedInvitationToken, invitationToken) {
        if (invitationToken != null && state.acceptedInvitationToken == invitationToken) {
            onDismissInvitation()
        }
    }

    // Re-runs only when invitationLink changes, and a null link returns at once; if the caller
    // never clears the link, the same link is not shared a second time because the key stays the
    // same.
    LaunchedEffect(state.invitationLink) {
        val link = state.invitationLink ?: return@LaunchedEffect
        try {
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    "Verbinde dich mit meiner Familie in Suma Buddy. Öffne diese Einladung und bestätige sie in der App:\n$link",
                )
            }
            // The chooser lets the user pick the target app; any Exception from starting it, such
            // as ActivityNotFoundException when nothing can handle the intent, falls through to
            // the toast.
            context.startActivity(Intent.createChooser(share, "Person einladen"))
        } catch (_: Exception) {
            Toast.makeText(
                context,
                "Die Einladung konnte nicht geteilt werden. Bitte versuche es erneut.",
                Toast.LENGTH_LONG
            ).show()
        }
        // Outside the try, so the caller is told the link was handled whether the chooser opened
        // or the toast was shown.
        onInvitationShared()
    }

    // Held with plain remember, so these values survive recomposition but not a configuration
    // change such as rotation.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showGuestExit by remember { mutableStateOf(false) }

    // Only guests reach this dialog, through the sign-out button below; its confirm button closes
    // the dialog before calling onSignOut, while signed-in email users sign out without
    // confirmation.
    if (showGuestExit) {
        AlertDialog(
            onDismissRequest = { showGuestExit = false },
            title = { Text("Gastzugang entfernen?") },
            text = {
                Text(
                    "Wenn du den Gastzugang auf diesem Gerät entfernst, " +
                        "bleiben deine persönlichen Daten nur auf diesem Gerät " +
                        "erhalten. Eine Wiederherstellung an anderer Stelle ist " +
                        "nicht möglich.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showGuestExit = false
                        onSignOut()
                    },
                ) { Text("Gastzugang entfernen") }
            },
            dismissButton = {
                TextButton(onClick = { showGuestExit = false }) { Text("Abbrechen") }
            },
        )
    }

    // The Scaffold passes safeDrawing insets as padding. The column applies them, consumes them so
    // imePadding adds only the part of the keyboard not already covered, and then scrolls. Because
    // imePadding comes before verticalScroll, the scroll viewport ends above the keyboard.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Familie") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück")
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Du kannst dich dauerhaft mit deiner Familie verbinden. " +
                    "Eingeladene Personen brauchen keine E-Mail-Adresse und " +
                    "kein Passwort. Deine persönlichen Produkte, Rezepte und " +
                    "Einkaufslisten bleiben auf diesem Gerät.",
                style = MaterialTheme.typography.bodyLarge,
            )

            // Shown whenever a URI is present, valid or not, and the decline button appears in
            // both cases so a broken link can still be dismissed.
            invitationUri?.let {
                Text("Einladung zur Familie", style = MaterialTheme.typography.titleLarge)
                if (invitationToken == null) {
                    Text("Dieser Einladungslink ist ungültig. Bitte lasse dir eine neue Einladung schicken.")
                } else {
                    // A null userId means no session exists yet, which is the case where accepting
                    // also sets up a guest account.
                    Text(
                        if (state.userId == null) {
                            "Wenn du bestätigst, richten wir einen geschützten Gastzugang ein und verbinden dich mit der einladenden Familie. Du brauchst keine Anmeldung."
                        } else {
                            "Wenn du bestätigst, verbinden wir deinen aktuellen Zugang mit der einladenden Familie."
                        },
                    )
                    Text("Die Verbindung bleibt bestehen. Deine persönlichen Sammlungen werden dabei nicht übertragen.")
                    // invitationToken is smart-cast to non-null in this branch, so the callback
                    // always receives a real token.
                    Button(
                        onClick = { onAcceptInvitation(invitationToken) },
                        enabled = !state.busy,
                    ) { Text("Verbindung annehmen") }
                }
                TextButton(
                    onClick = onDismissInvitation,
                    enabled = !state.busy,
                ) { Text("Einladung ablehnen") }
            }

            // Any session counts here, guest or email, and gets the family controls; otherwise the
            // sign-in form is shown.
            if (state.userId != null) {
                Text(
                    if (state.isGuest) "Gastzugang aktiv" else "Angemeldet als ${state.email.orEmpty()}",
                    style = MaterialTheme.typography.titleMedium,
                )
                if (state.isGuest) {
                    Text(
                        "Du brauchst keine E-Mail-Adresse und kein Passwort. Dieser Zugang bleibt auf diesem Gerät gespeichert.",
                    )
                }
                Text("Familie", style = MaterialTheme.typography.titleLarge)
                // Copying to a local lets Kotlin smart-cast it to non-null in the later branches
                // of the when.
                val family = state.family
                Text(
                    when {
                        family == null -> "Der Familienstatus konnte noch nicht geladen werden."
                        // For example, a connected family with memberCount 3 reads as permanently
                        // connected with 3 persons.
                        family.connected -> "Dauerhaft verbunden · ${family.memberCount} Personen"
                        else -> "Noch nicht mit einer Familie verbunden."
                    },
                )
                // The comparison with true treats a family that has not loaded yet the same as one
                // that cannot invite.
                if (family?.canInvite == true) {
                    Button(
                        onClick = onInvite,
                        enabled = !state.busy,
                    ) { Text("Person einladen") }
                }
                OutlinedButton(
                    onClick = onRefreshFamily,
                    enabled = !state.busy,
                ) { Text("Familienstatus aktualisieren") }
                OutlinedButton(
                    onClick = onCheck,
                    enabled = !state.busy,
                ) { Text("Konto prüfen") }
                // Guests are routed through the confirmation dialog, because removing guest access
                // leaves their data only on this device; email users call onSignOut directly.
                Button(
                    onClick = {
                        if (state.isGuest) {
                            showGuestExit = true
                        } else {
                            onSignOut()
                        }
                    },
                    enabled = !state.busy,
                ) { Text("Abmelden") }
            } else {
                Text(
                    "Für diesen Entwicklungsschritt ist die Anmeldung mit einem bereits angelegten Testkonto möglich.",
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("E-Mail") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    keyboardOptions =
                        KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Passwort") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions =
                        KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                Text(
                    "Bei der Anmeldung werden E-Mail-Adresse und Passwort " +
                        "verschlüsselt an Supabase übertragen. Die Sitzung wird " +
                        "geschützt auf diesem Gerät gespeichert; das Passwort " +
                        "wird nicht gespeichert.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The password is cleared right after it is handed to onSignIn, while the email is
                // kept for another attempt. The button needs a non-blank email but only a
                // non-empty password, so a password made of spaces still enables it.
                Button(
                    onClick = {
                        onSignIn(email, password)
                        password = ""
                    },
                    enabled =
                        !state.busy && email.isNotBlank() && password.isNotEmpty(),
                ) { Text("Anmelden") }
                // Leaves through onBack without signing in, and stays enabled even while busy.
                TextButton(onClick = onBack) { Text("Weiterhin als Gast verwenden") }
                // BuildConfig.DEBUG is fixed at build time, so release builds never show the
                // test-guest button.
                if (BuildConfig.DEBUG) {
                    // Nur in Debug-Builds verfügbar.
                    OutlinedButton(
                        onClick = onTestGuest,
                        enabled = !state.busy,
                    ) { Text("Test-Gastzugang erproben (Entwicklung)") }
                }
            }

            // The spinner and message come after both branches, so they show in every screen
            // state.
            if (state.busy) {
                CircularProgressIndicator()
            }
            // A null message shows nothing; otherwise it is shown as given, with no formatting
            // applied.
            state.message?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}
