/*
 * Checks a user-entered blog address and returns it as a normalized http or https URL string,
 * throwing IllegalArgumentException otherwise.
 */
package de.dalsanex.buddy.data

import java.net.URI

/** Normalisiert eine Webadresse und ergänzt bei Bedarf das Schema https. */
fun normalizeFoodblogUrl(value: String): String {
    val trimmed = value.trim()
    require(trimmed.isNotBlank()) { "Bitte gib die URL des Foodblogs ein." }
    val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
    val uri = runCatching { URI(withScheme) }.getOrNull()
    require(uri != null && uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank()) {
        "Bitte gib eine gültige Webadresse ein."
    }
    // normalize() removes "." and ".." path segments, and toASCIIString() percent-encodes
    // non-ASCII characters.
    return uri.normalize().toASCIIString()
}
