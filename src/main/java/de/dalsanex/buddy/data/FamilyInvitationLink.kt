/*
 * Builds and reads invitation links holding a 64-character lowercase hex token. The https form
 * carries the token in the fragment, and the custom-scheme form carries it in the token query
 * parameter.
 */
package de.dalsanex.buddy.data

import android.net.Uri

object FamilyInvitationLink {
    const val HOST = "suma-buddy.invite.example"

    private val tokenPattern = Regex("^[0-9a-f]{64}$")

    fun create(token: String): String {
        // Throws IllegalArgumentException otherwise, for example for uppercase hex or 63
        // characters.
        require(tokenPattern.matches(token))
        return "https://$HOST/einladung/#$token"
    }

    fun matches(uri: Uri): Boolean {
        val githubPagesInvitation =
            uri.scheme == "https" &&
                uri.host == HOST &&
                uri.port == -1 &&
                uri.path == "/einladung/"
        val legacyInvitation =
            uri.scheme == "sumabuddy" &&
                uri.host == "einladung"

        return githubPagesInvitation || legacyInvitation
    }

    fun token(uri: Uri): String? {
        if (!matches(uri)) return null

        // https links carry the token in the fragment, the app scheme in the query
        val token = if (uri.scheme == "https") {
            uri.fragment
        } else {
            uri.getQueryParameter("token")
        }

        // Yields null for a missing token or one failing the pattern.
        return token?.takeIf(tokenPattern::matches)
    }
}
