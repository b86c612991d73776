/*
 * Finds shopping candidates whose descriptions probably name the same ingredient. Each description
 * is first normalized: lowercased, umlauts spelled out, non-alphanumerics and preparation words
 * removed, and the remaining words joined. Candidates are then placed greedily, in input order,
 * into groups where every member is similar to every other. Similarity is exact equality, a simple
 * German inflection suffix, or a small Damerau-Levenshtein distance. Only groups with at least two
 * members are returned, each as a list of candidate keys.
 */
package de.dalsanex.buddy.data

import java.util.Locale

/**
 * Tokens dropped during normalization, so "Zwiebel, gehackt" compares equal to "Zwiebel"; entries
 * are spelled after umlaut replacement, as in "geschaelt".
 */
private val preparationWords = setOf(
    "fein",
    "grob",
    "gerieben",
    "geriebene",
    "geriebener",
    "geriebenes",
    "gehackt",
    "gehackte",
    "gehackter",
    "gehacktes",
    "gewuerfelt",
    "geschnitten",
    "gemahlen",
    "gemahlene",
    "gemahlener",
    "gemahlenes",
    "geschaelt",
    "entkernt",
    "zerkleinert",
    "geraspelt",
    "gehobelt",
)

/**
 * The result depends on input order because each candidate is placed once and groups are never
 * merged or split later. Candidates whose normalized description is blank are ignored.
 */
fun shoppingIngredientSuggestionGroups(candidates: List<ShoppingIngredientCandidate>): List<List<String>> {
    val usableCandidates = candidates
        .map { it to normalizeIngredientForComparison(it.description) }
        .filter { it.second.isNotBlank() }
    val groups = mutableListOf<MutableList<Pair<ShoppingIngredientCandidate, String>>>()

    usableCandidates.forEach { candidate ->
        // A candidate may only join a group whose members are all similar to it.
        val matchingGroups = groups.filter { group ->
            group.all { existing -> ingredientSimilarity(existing.second, candidate.second) != null }
        }
        // Among several matching groups, pick the one with the best worst-case similarity.
        val bestGroup = when {
            matchingGroups.isEmpty() -> null
            matchingGroups.size == 1 -> matchingGroups.first()
            else -> matchingGroups.maxBy { group ->
                group.minOf { existing -> ingredientSimilarity(existing.second, candidate.second) ?: 0.0 }
            }
        }
        if (bestGroup == null) {
            // No fitting group, so the candidate starts its own group and may still be joined by
            // later candidates.
            groups += mutableListOf(candidate)
        } else {
            bestGroup += candidate
        }
    }

    // Singleton groups carry no suggestion and are dropped.
    return groups
        .filter { it.size >= 2 }
        .map { group -> group.map { it.first.key } }
}

/**
 * Example: "Karotten, fein gerieben" becomes "karotten fein gerieben", then "karotten". Joining
 * without spaces makes "Oliven Öl" and "Olivenöl" both "olivenoel". Letters outside a-z, such as
 * "é", become separators.
 */
private fun normalizeIngredientForComparison(value: String): String {
    val normalizedCharacters = value
        .lowercase(Locale.GERMAN)
        .replace("ä", "ae")
        .replace("ö", "oe")
        .replace("ü", "ue")
        .replace("ß", "ss")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()

    return normalizedCharacters
        .split(Regex("\\s+"))
        .filterNot { it in preparationWords }
        .joinToString("")
}

/**
 * Returns a score in [0.82, 1.0], or null when the two normalized strings should not be grouped.
 */
private fun ingredientSimilarity(first: String, second: String): Double? {
    if (first == second) return 1.0
    // Example: "tomate" and "tomaten" differ only by "n".
    if (isSimpleIngredientInflection(first, second)) return 0.95

    val shorterLength = minOf(first.length, second.length)
    val longerLength = maxOf(first.length, second.length)
    // Short words and words with different first letters are never matched by edit distance.
    if (shorterLength < 5 || first.first() != second.first()) return null

    // Longer words tolerate more typos.
    val maximumDistance = when {
        longerLength <= 7 -> 1
        longerLength <= 14 -> 2
        else -> 3
    }
    val distance = damerauLevenshteinDistance(first, second)
    if (distance > maximumDistance) return null

    val similarity = 1.0 - distance.toDouble() / longerLength
    // This threshold tightens the distance limit. With distance 2 the longer word needs at least
    // 12 characters (1 - 2/12 = 0.833). With distance 3 it needs 17 characters, since 16 gives
    // 0.8125.
    return similarity.takeIf { it >= 0.82 }
}

/**
 * Equal strings leave an empty suffix and yield false, but the caller checks equality first.
 */
private fun isSimpleIngredientInflection(first: String, second: String): Boolean {
    val (shorter, longer) = if (first.length <= second.length) {
        first to second
    } else {
        second to first
    }
    if (shorter.length < 2 || !longer.startsWith(shorter)) return false
    return longer.removePrefix(shorter) in setOf("e", "n", "en", "er", "s")
}

/**
 * This is the restricted (optimal string alignment) form: a swap of two adjacent characters counts
 * as one edit, so "zuccnhini" versus "zucchini" has distance 1.
 */
private fun damerauLevenshteinDistance(first: String, second: String): Int {
    val distances = Array(first.length + 1) { IntArray(second.length + 1) }
    for (index in 0..first.length) {
        distances[index][0] = index
    }
    for (index in 0..second.length) {
        distances[0][index] = index
    }

    for (firstIndex in 1..first.length) {
        for (secondIndex in 1..second.length) {
            val substitutionCost = if (first[firstIndex - 1] == second[secondIndex - 1]) 0 else 1
            distances[firstIndex][secondIndex] = minOf(
                distances[firstIndex - 1][secondIndex] + 1,
                distances[firstIndex][secondIndex - 1] + 1,
                distances[firstIndex - 1][secondIndex - 1] + substitutionCost,
            )
            // Adjacent transposition.
            if (
                firstIndex > 1 &&
                secondIndex > 1 &&
                first[firstIndex - 1] == second[secondIndex - 2] &&
                first[firstIndex - 2] == second[secondIndex - 1]
            ) {
                distances[firstIndex][secondIndex] = minOf(
                    distances[firstIndex][secondIndex],
                    distances[firstIndex - 2][secondIndex - 2] + 1,
                )
            }
        }
    }
    return distances[first.length][second.length]
}
