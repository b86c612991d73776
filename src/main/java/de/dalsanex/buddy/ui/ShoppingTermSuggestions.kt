/*
 * Ranks autocomplete suggestions for a query from the user's term history and a list of default
 * terms. Both sources are trimmed, their whitespace is collapsed, and they are compared through
 * normalizeShoppingTermForSearch. History entries are grouped by normalized key, and only keys
 * that start with or contain the query are kept. Each group shows its most recent spelling and
 * counts its uses. Defaults whose key is already a personal suggestion are dropped, and the top
 * `limit` results are returned.
 */
package de.dalsanex.buddy.ui

import java.text.Normalizer
import java.util.Locale

fun shoppingTermSuggestions(
    query: String,
    personalHistory: List<ShoppingTermHistoryEntry>,
    defaultTerms: List<String>,
    limit: Int = 12,
): List<String> {
    val normalizedQuery = normalizeShoppingTermForSearch(query)
    if (normalizedQuery.isBlank() || limit <= 0) return emptyList()

    val personalCandidates = personalHistory
        .mapNotNull { entry ->
            val displayTerm = entry.term.trim().replace(Regex("\\s+"), " ")
            val searchKey = normalizeShoppingTermForSearch(displayTerm)
            if (displayTerm.isBlank()) null else entry.copy(term = displayTerm) to searchKey
        }
        .filter { (_, searchKey) -> searchKey.isNotBlank() }
        .groupBy { (_, searchKey) -> searchKey }
        .mapNotNull { (searchKey, entries) ->
            val matchPriority = shoppingTermMatchPriority(searchKey, normalizedQuery) ?: return@mapNotNull null
            // On equal timestamps `>=` keeps the earlier entry. Example: "Milch" at 100 and
            // "milch" at 200 form key "milch", shown as "milch" with frequency 2.
            val latest = entries.map { it.first }.reduce { newest, current ->
                if (newest.usedAt >= current.usedAt) newest else current
            }
            RankedShoppingTerm(
                displayTerm = latest.term,
                normalizedTerm = searchKey,
                sourcePriority = 0,
                matchPriority = matchPriority,
                frequency = entries.size,
                lastUsedAt = latest.usedAt,
            )
        }

    val seenNormalizedTerms = personalCandidates.map { it.normalizedTerm }.toSet()
    val defaultCandidates = defaultTerms
        .mapNotNull { term ->
            val displayTerm = term.trim().replace(Regex("\\s+"), " ")
            val searchKey = normalizeShoppingTermForSearch(displayTerm)
            if (displayTerm.isBlank() || searchKey in seenNormalizedTerms) null else displayTerm to searchKey
        }
        .distinctBy { (_, searchKey) -> searchKey }
        .mapNotNull { (displayTerm, searchKey) ->
            val matchPriority = shoppingTermMatchPriority(searchKey, normalizedQuery) ?: return@mapNotNull null
            RankedShoppingTerm(
                displayTerm = displayTerm,
                normalizedTerm = searchKey,
                sourcePriority = 1,
                matchPriority = matchPriority,
                frequency = 0,
                lastUsedAt = 0,
            )
        }

    // Source is compared first, so for query "mi" a personal substring match "Vollmilch" still
    // ranks above a default prefix match "Mineralwasser". Ties fall to higher frequency, then
    // newer use, then alphabetical key.
    return (personalCandidates + defaultCandidates)
        .sortedWith(
            compareBy<RankedShoppingTerm> { it.sourcePriority }
                .thenBy { it.matchPriority }
                .thenByDescending { it.frequency }
                .thenByDescending { it.lastUsedAt }
                .thenBy { it.normalizedTerm },
        )
        .take(limit)
        .map { it.displayTerm }
}

private fun shoppingTermMatchPriority(term: String, query: String): Int? {
    return when {
        // With query "milch", the key "milchreis" scores 0, "vollmilch" scores 1, and "brot" is
        // excluded.
        term.startsWith(query) -> 0
        term.contains(query) -> 1
        else -> null
    }
}

/**
 * NFD splits accented letters into a base letter and combining marks, and \p{Mn} removes the
 * marks. Lowercasing then precedes the ß replacement, so "Müsli" becomes "musli" and "Straße"
 * becomes "strasse".
 */
fun normalizeShoppingTermForSearch(value: String): String {
    return Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "")
        .lowercase(Locale.GERMAN)
        .replace("ß", "ss")
        .replace("\\s+".toRegex(), " ")
        .trim()
}
