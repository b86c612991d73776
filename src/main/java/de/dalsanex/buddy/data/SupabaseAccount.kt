/*
 * Keeps one account session for an auth HTTP API and a REST rpc API, saves the session JSON
 * through AccountSessionStore and publishes the result as an AccountState flow. Each public
 * suspend operation switches to Dispatchers.IO and holds the same Mutex, so session, family and
 * invitationLink change only one operation at a time. Every network call goes through request(),
 * which throws AuthFailure for any non-2xx status. Token responses pass through save(), and
 * refreshIfNeeded() renews the access token shortly before it expires. The state starts busy, and
 * only restore() or a completed sign-in, check, sign-out or family operation publishes a state
 * that is no longer busy.
 */
package de.dalsanex.buddy.data

import android.content.Context

import de.dalsanex.buddy.BuildConfig

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * publishableKey is sent as the apikey header on every request, and signIn refuses to contact the
 * server unless it has the expected prefix; baseUrl gets the API path and endpoint appended in
 * request().
 */
class SupabaseAccount(
    context: Context,
    private val publishableKey: String,
    private val baseUrl: String = BuildConfig.ACCOUNT_BASE_URL,
) {
    private val store = AccountSessionStore(context)
    private val mutex = Mutex()
    /**
     * The state starts with busy = true, so observers see a loading state until restore()
     * finishes.
     */
    private val mutableState = MutableStateFlow(AccountState(busy = true))

    /**
     * Holds the whole token response: access_token, refresh_token, expires_at in epoch seconds,
     * and a user object with an id. Null means no one is signed in.
     */
    private var session: JSONObject? = null
    /**
     * Null means the family status is unknown or failed to load; it does not mean the user has no
     * family connection.
     */
    private var family: FamilyStatus? = null
    private var invitationLink: String? = null

    val state: StateFlow<AccountState> = mutableState.asStateFlow()

    /**
     * Restoring happens in two stages. The stored session is published first without any network
     * call, so a saved account shows up even when offline. If a stored session exists, the token
     * is then refreshed and the family status is reloaded. An IOException keeps the session. Any
     * other failure, including an AuthFailure rethrown by refreshIfNeeded for status 400, 401 or
     * 403, discards it.
     */
    suspend fun restore() = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                session = store.read()
                mutableState.value = currentState()
            } catch (_: Exception) {
                // A stored session that cannot be read is cleared, so the next start does not fail
                // on it again.
                session = null
                store.clear()
                mutableState.value = AccountState(message = "Bitte melde dich erneut an.")
            }
            // This local copy allows a smart cast, because session is a mutable property.
            val restoredSession = session

            if (restoredSession != null) {
                try {
                    refreshIfNeeded()
                    loadFamilySafely()
                    mutableState.value = currentState()
                } catch (_: IOException) {
                    mutableState.value = currentState("Keine Verbindung. Die gespeicherte Anmeldung bleibt erhalten.")
                } catch (_: Exception) {
                    session = null
                    store.clear()
                    mutableState.value = AccountState(message = "Bitte melde dich erneut an.")
                }
            }
            // Only busy is reset here, so the message set by whichever branch ran above is kept.
            mutableState.value = mutableState.value.copy(busy = false)
        }
    }

    suspend fun signIn(email: String, password: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            mutableState.value = mutableState.value.copy(busy = true, message = null)
            try {
                // A failed require throws IllegalArgumentException, which the handler below turns
                // into a visible message.
                require(publishableKey.startsWith("sb_publishable_")) {
                    "Die Verbindung ist noch nicht eingerichtet."
                }
                // save() throws if the response lacks a token, the refresh token or a user id, or
                // if storing it fails; those cases reach the generic Exception branch with the
                // "could not be saved" message.
                save(
                    request(
                        path = "token?grant_type=password",
                        body = JSONObject()
                            .put("email", email.trim())
                            .put("password", password),
                    ),
                )
                // A failure to load the family status does not fail the sign-in; the family is
                // simply left null.
                loadFamilySafely()
                mutableState.value = currentState()
            } catch (error: AuthFailure) {
                // The known error codes are checked first, then the status. For example, an
                // unknown code with status 429 gives the rate-limit text, and status 500 gives the
                // generic text "(Fehler 500)".
                mutableState.value = AccountState(
                    message = when (error.code) {
                        "invalid_credentials" -> "E-Mail-Adresse oder Passwort ist nicht korrekt."
                        "email_not_confirmed" -> "Bitte bestätige zuerst deine E-Mail-Adresse."
                        else -> if (error.status == 429) {
                            "Zu viele Versuche. Bitte warte etwas."
                        } else {
                            "Die Anmeldung ist gerade nicht möglich (Fehler ${error.status})."
                        }
                    },
                )
            } catch (error: IllegalArgumentException) {
                mutableState.value = AccountState(message = error.message)
            } catch (_: IOException) {
                mutableState.value = AccountState(
                    message = "Keine Verbindung. Bitte prüfe dein Internet und versuche es erneut.",
                )
            } catch (_: Exception) {
                mutableState.value = AccountState(
                    message = "Die Anmeldung konnte nicht sicher gespeichert werden. Bitte versuche es erneut.",
                )
            }
        }
    }

    /**
     * Validates the session on the server with GET user. It does nothing if no one is signed in,
     * so busy is left unchanged in that case.
     */
    suspend fun checkSession() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (session == null) return@withContext
            mutableState.value = mutableState.value.copy(busy = true, message = null)
            try {
                refreshIfNeeded()
                // The response body is ignored; only a non-2xx status matters here.
                request(path = "user", body = null, token = session!!.getString("access_token"), method = "GET")
                loadFamilySafely()
                mutableState.value = currentState("Verbindung erfolgreich geprüft.")
            } catch (error: AuthFailure) {
                // Status 400, 401 or 403, whether from the refresh or from the user check, counts
                // as an expired login and wipes all account data. Other statuses keep the session.
                if (error.status == 400 || error.status == 401 || error.status == 403) {
                    session = null
                    family = null
                    invitationLink = null
                    store.clear()
                    mutableState.value = AccountState(
                        message = "Die Anmeldung ist abgelaufen. Bitte melde dich erneut an.",
                    )
                } else {
                    mutableState.value = currentState("Die Verbindung kann gerade nicht geprüft werden.")
                }
            } catch (_: Exception) {
                mutableState.value = currentState(
                    "Keine Verbindung. Die gespeicherte Anmeldung bleibt erhalten.",
                )
            }
        }
    }

    /**
     * Server logout is best effort. The local session, family, link and store are cleared whether
     * or not the remote call succeeds.
     */
    suspend fun signOut() = withContext(Dispatchers.IO) {
        mutex.withLock {
            mutableState.value = mutableState.value.copy(busy = true, message = null)
            // A refresh failure or a logout error both set this flag, and only the message changes
            // as a result.
            val remoteSignOutFailed = try {
                if (session != null) {
                    refreshIfNeeded()
                    request(
                        path = "logout?scope=local",
                        body = JSONObject(),
                        token = session!!.getString("access_token"),
                    )
                }
                false
            } catch (_: Exception) {
                true
            }
            session = null
            family = null
            invitationLink = null
            store.clear()
            mutableState.value = AccountState(
                message = if (remoteSignOutFailed) {
                    "Auf diesem Gerät abgemeldet. " +
                        "Die Serversitzung konnte nicht beendet werden."
                } else {
                    "Abgemeldet."
                },
            )
        }
    }

    /**
     * Works only in debug builds, and only when no one is signed in. Calling signup with empty
     * data creates an anonymous account, which is then stored like a normal session.
     */
    suspend fun testGuestAccess() {
        if (!BuildConfig.DEBUG) return
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (session != null) return@withContext
                mutableState.value = AccountState(busy = true)
                try {
                    val created = request(
                        path = "signup",
                        body = JSONObject().put("data", JSONObject()),
                    )
                    save(created)
                    loadFamilySafely()
                    mutableState.value = currentState("Gastzugang eingerichtet.")
                } catch (error: AuthFailure) {
                    mutableState.value = AccountState(
                        message = when (error.code) {
                            "anonymous_provider_disabled" ->
                                "Der Gastzugang ist im Entwicklungsprojekt noch nicht aktiviert."
                            else -> if (error.status == 429) {
                                "Zu viele Versuche. Bitte warte etwas."
                            } else {
                                "Der Gastzugang konnte nicht eingerichtet werden " +
                                    "(Fehler ${error.status})."
                            }
                        },
                    )
                } catch (_: IOException) {
                    mutableState.value = AccountState(
                        message = "Keine Verbindung. Bitte versuche es erneut.",
                    )
                } catch (_: Exception) {
                    mutableState.value = AccountState(
                        message = "Der Gastzugang konnte nicht sicher gespeichert werden.",
                    )
                }
            }
        }
    }

    /**
     * Calls loadFamily rather than loadFamilySafely, so a failure reaches familyOperation and
     * shows a message. Without a session, rpc throws IllegalStateException, which ends in the
     * generic message.
     */
    suspend fun refreshFamily() = familyOperation {
        loadFamily()
        currentState()
    }

    /**
     * Drops the pending invitation link once it has been shared, so it is not offered again.
     */
    suspend fun invitationShared() = withContext(Dispatchers.IO) {
        mutex.withLock {
            invitationLink = null
            mutableState.value = mutableState.value.copy(invitationLink = null)
        }
    }

    suspend fun createFamilyInvitation() = familyOperation {
        val result = rpc("create_family_invitation")
        // The rpc result must contain a token field; getString throws otherwise and no link is
        // stored.
        invitationLink = FamilyInvitationLink.create(result.getString("token"))
        loadFamilySafely()
        currentState(
            "Einladung erstellt. Sie kann innerhalb von sieben Tagen einmal angenommen werden.",
        )
    }

    /**
     * The token must be exactly 64 lowercase hex characters; otherwise require throws, and
     * familyOperation reports it through its generic branch. With no session, an anonymous account
     * is created and saved first, and that account stays even if accepting fails.
     */
    suspend fun acceptFamilyInvitation(token: String) = familyOperation {
        require(token.matches(Regex("^[0-9a-f]{64}$")))
        if (session == null) {
            save(request(path = "signup", body = JSONObject().put("data", JSONObject())))
        }
        refreshIfNeeded()
        rpc("accept_family_invitation", JSONObject().put("p_token", token))
        loadFamilySafely()
        currentState("Du bist jetzt mit deiner Familie verbunden.")
            .copy(acceptedInvitationToken = token)
    }

    /**
     * Runs a family action under the lock on IO, and the AccountState returned by the action
     * becomes the published state. Error texts are checked in order: anonymous sign-up disabled,
     * status 429, known server messages shown word for word, status 401, then a generic text with
     * the status. For example, status 400 with the message "Zu viele offene Einladungen." shows
     * that message. A 401 here does not clear the session.
     */
    private suspend fun familyOperation(
        operation: () -> AccountState,
    ) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Clearing acceptedInvitationToken means it appears only in the state returned by a successful
            // accept.
            mutableState.value = mutableState.value.copy(busy = true, message = null, acceptedInvitationToken = null)
            try {
                // The token is refreshed before the action, so a refresh rejection arrives here as
                // an AuthFailure.
                if (session != null) refreshIfNeeded()
                mutableState.value = operation()
            } catch (error: AuthFailure) {
                mutableState.value = currentState(
                    when {
                        error.code == "anonymous_provider_disabled" ->
                            "Der Gastzugang ist im Entwicklungsprojekt noch nicht aktiviert."
                        error.status == 429 -> "Zu viele Versuche. Bitte warte etwas."
                        error.serverMessage in setOf(
                            "Einladung ungültig oder abgelaufen.",
                            "Bereits mit einer Familie verbunden.",
                            "Keine Berechtigung zum Einladen.",
                            "Nur die einladende Person verwaltet die Verbindung.",
                            "Zu viele offene Einladungen.",
                        ) -> error.serverMessage
                        error.status == 401 ->
                            "Die Anmeldung ist nicht mehr gültig. Bitte melde dich erneut an."
                        else -> "Die Familienverbindung konnte gerade nicht verarbeitet werden " +
                            "(Fehler ${error.status})."
                    },
                )
            } catch (_: IOException) {
                mutableState.value = currentState(
                    "Keine Verbindung. Bitte versuche es erneut. " +
                        "Deine gespeicherte Anmeldung bleibt erhalten.",
                )
            } catch (_: Exception) {
                mutableState.value = currentState(
                    "Die Einladung konnte nicht verarbeitet werden. Bitte versuche es erneut.",
                )
            }
        }
    }

    /**
     * Calls rest/v1/rpc/name using the session's access token as the bearer. It throws
     * IllegalStateException when there is no session. The default body is an empty JSON object.
     */
    private fun rpc(
        name: String,
        body: JSONObject = JSONObject(),
    ): JSONObject {
        val token = session?.getString("access_token") ?: throw IllegalStateException("Session required")
        return request(
            path = "rpc/$name",
            body = body,
            token = token,
            apiPath = "rest/v1",
        )
    }

    /**
     * connected is false when family_id is missing or JSON null. getInt and getBoolean throw if
     * their fields are missing, and in that case family is not replaced.
     */
    private fun loadFamily() {
        val result = rpc("family_connection_status")
        family = FamilyStatus(
            connected = !result.isNull("family_id"),
            memberCount = result.getInt("member_count"),
            canInvite = result.getBoolean("can_invite"),
        )
    }

    /**
     * Swallows every failure so that sign-in, restore and the other callers still succeed; the
     * family then shows as unknown.
     */
    private fun loadFamilySafely() {
        try {
            loadFamily()
        } catch (_: Exception) {
            family = null
        }
    }

    /**
     * Builds the public state from the current session. The email is dropped when it is blank or
     * when it is the text "null", which org.json's optString returns for a JSON null value. With
     * no session, every user field is empty and isGuest is false.
     */
    private fun currentState(message: String? = null): AccountState {
        val currentSession = session
        val user = currentSession?.getJSONObject("user")
        return AccountState(
            email = user?.optString("email")?.takeIf(String::isNotBlank)?.takeIf { it != "null" },
            userId = user?.getString("id"),
            isGuest = user?.optBoolean("is_anonymous", false) ?: false,
            family = family,
            invitationLink = invitationLink,
            message = message,
        )
    }

    /**
     * expires_at is in epoch seconds. For example, with the clock at 1000 s, an expires_at of 1061
     * is kept, while 1060 triggers a refresh.
     */
    private fun refreshIfNeeded() {
        val current = session ?: return
        val expiresAt = current.getLong("expires_at")
        // Refresh once the token expires within the next minute.
        if (expiresAt > System.currentTimeMillis() / 1_000 + 60) return
        try {
            save(
                request(
                    path = "token?grant_type=refresh_token",
                    body = JSONObject()
                        .put("refresh_token", current.getString("refresh_token")),
                ),
            )
        } catch (error: AuthFailure) {
            // Status 400, 401 or 403 stays an AuthFailure so callers treat the login as invalid.
            // Any other failure becomes an IOException, so callers keep the stored session as if
            // they were offline.
            if (error.status in setOf(400, 401, 403)) throw error
            throw IOException("Session refresh unavailable")
        } catch (error: IOException) {
            throw IOException("Session refresh unavailable")
        }
    }

    private fun save(value: JSONObject) {
        // These three reads only check that the fields are present; a missing field throws before
        // anything is stored or replaced.
        value.getString("access_token")
        value.getString("refresh_token")
        value.getJSONObject("user").getString("id")
        // When the response has only expires_in, it is turned into an absolute time. For example,
        // at 1000 s with expires_in 3600, expires_at becomes 4600.
        if (!value.has("expires_at")) {
            value.put(
                "expires_at",
                System.currentTimeMillis() / 1_000 + value.getLong("expires_in"),
            )
        }
        // The session is written to the store before the in-memory session is replaced, so a
        // failed write leaves the old session in use.
        store.write(value)
        val previousUser = session?.getJSONObject("user")?.getString("id")
        val nextUser = value.getJSONObject("user").getString("id")
        // A different user id means the cached family and invitation belong to someone else. A
        // token refresh for the same user keeps them.
        if (previousUser != nextUser) {
            family = null
            invitationLink = null
        }
        session = value
    }

    /**
     * Sends one JSON request to "$baseUrl/$apiPath/$path", for example
     * baseUrl/auth/v1/token?grant_type=password. Any non-2xx status becomes an AuthFailure.
     */
    private fun request(
        path: String,
        body: JSONObject?,
        token: String? = null,
        method: String = "POST",
        apiPath: String = "auth/v1",
    ): JSONObject {
        val url = URL(
            "$baseUrl/$apiPath/$path",
        )
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Redirects are not followed, so a 3xx response ends as an AuthFailure.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("apikey", publishableKey)
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }

            val status = connection.responseCode
            // errorStream can be null, and then the response text is empty.
            val response = (
                if (status in 200..299) connection.inputStream else connection.errorStream
                )
                ?.bufferedReader()
                ?.use(BufferedReader::readText)
                .orEmpty()
            if (status !in 200..299) {
                // A body that does not parse leaves the error code and message empty, so callers
                // fall back to the status.
                val error = runCatching { JSONObject(response) }.getOrNull()
                throw AuthFailure(
                    status = status,
                    code = error?.optString("error_code").orEmpty(),
                    serverMessage = error?.optString("message").orEmpty(),
                )
            }
            // A successful response that is not a JSON object, such as an empty body, yields an
            // empty JSONObject instead of failing.
            return if (response.isNotBlank() && response.trimStart().startsWith("{")) {
                JSONObject(response)
            } else {
                JSONObject()
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Carries the HTTP status, the server's error_code and its message text; callers choose their
     * user-facing text from these.
     */
    private class AuthFailure(
        val status: Int,
        val code: String,
        val serverMessage: String = "",
    ) : Exception()
}
