/*
 * Classifies a description as produce or not by testing it against exclusion, canonical and alias
 * terms. Each collection is normalized and deduplicated once into match terms with a word count
 * and a typo budget. isProduce normalizes the input, and classify tries whole-word exact matches
 * before sliding word windows compared by Damerau-Levenshtein distance, caching each verdict.
 */
package de.dalsanex.buddy.ui

import java.util.Locale
import kotlin.math.abs

internal class ProduceClassifier(
    canonicalTerms: Collection<String> = ProduceCatalogData.canonicalTerms,
    aliases: Collection<String> = ProduceCatalogData.aliases,
    exclusionTerms: Collection<String> = ProduceCatalogData.exclusionTerms
) {
    private val canonicalTerms = canonicalTerms.toMatchTerms(fuzzyMinimumLength = 5)
    private val aliases = aliases.toMatchTerms(fuzzyMinimumLength = 5)
    /**
     * Exclusions are stricter: fuzzy matching starts at seven letters and never allows more than
     * one edit.
     */
    private val exclusionTerms = exclusionTerms.toMatchTerms(fuzzyMinimumLength = 7, maximumTypoDistance = 1)
    /**
     * Keyed by normalized text, so inputs differing only in case or punctuation share one entry.
     */
    private val resultCache = mutableMapOf<String, Boolean>()

    fun isProduce(description: String): Boolean {
        val normalized = normalizeProduceText(description)
        if (normalized.isBlank()) return false
        return resultCache.getOrPut(normalized) { classify(normalized) }
    }

    // Exclusions win over matches; exact matches are checked before typo-tolerant ones.
    private fun classify(normalized: String): Boolean {
        if (exclusionTerms.any { it.matchesExactly(normalized) }) return false
        if (exclusionTerms.any { it.matchesWithTypo(normalized) }) return false
        if (canonicalTerms.any { it.matchesExactly(normalized) }) return true
        if (aliases.any { it.matchesExactly(normalized) }) return true
        if (canonicalTerms.any { it.matchesWithTypo(normalized) }) return true
        return aliases.any { it.matchesWithTypo(normalized) }
    }
}


private fun Collection<String>.toMatchTerms(
    fuzzyMinimumLength: Int,
    maximumTypoDistance: Int = 2
): List<ProduceMatchTerm> =
    asSequence()
        .map(::normalizeProduceText)
        .filter { it.isNotBlank() }
        .distinct()
        .map { normalized ->
            val length = normalized.count { it.isLetterOrDigit() }
            // Budget by letter count, spaces excluded: with minimum 5, "kiwi" (4) gets 0, "tomate"
            // (6) gets 1, "kartoffel" (9) gets 2; an exclusion of 9 letters is capped at 1.
            val distance = when {
                length < fuzzyMinimumLength -> 0
                length < 8 -> 1
                else -> 2
            }.coerceAtMost(maximumTypoDistance)

            ProduceMatchTerm(
                normalized = normalized,
                wordCount = normalized.count { it == ' ' } + 1,
                maxTypoDistance = distance
            )
        }
        .toList()

/**
 * Lowercases with German rules and turns every run of other characters into one space, e.g.
 * "Äpfel, rot!" becomes "äpfel rot".
 */
fun normalizeProduceText(value: String): String =
    value.lowercase(Locale.GERMAN)
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()
        .replace(Regex("\\s+"), " ")

fun damerauLevenshteinDistance(first: String, second: String): Int {
    if (first == second) return 0
    if (first.isEmpty()) return second.length
    if (second.isEmpty()) return first.length

    // matrix[r][c] holds the distance between the first r characters of first and the first c of
    // second.
    val matrix = Array(first.length + 1) { IntArray(second.length + 1) }
    for (row in 0..first.length) matrix[row][0] = row
    for (column in 0..second.length) matrix[0][column] = column

    for (row in 1..first.length) {
        for (column in 1..second.length) {
            val substitutionCost = if (first[row - 1] == second[column - 1]) 0 else 1
            var value = minOf(
                matrix[row - 1][column] + 1,
                matrix[row][column - 1] + 1,
                matrix[row - 1][column - 1] + substitutionCost
            )
            // Swapping two adjacent characters costs one edit, so "tomaet" against "tomate" scores
            // 1 instead of the 2 that plain Levenshtein would give.
            if (
                row > 1 &&
                column > 1 &&
                first[row - 1] == second[column - 2] &&
                first[row - 2] == second[column - 1]
            ) {
                value = minOf(value, matrix[row - 2][column - 2] + 1)
            }
            matrix[row][column] = value
        }
    }
    return matrix[first.length][second.length]
}

private data class ProduceMatchTerm(
    val normalized: String,
    val wordCount: Int,
    val maxTypoDistance: Int
) {
    /**
     * Padding both sides restricts matches to whole words: "birne" is not found inside
     * "glühbirne".
     */
    fun matchesExactly(text: String): Boolean =
        " $text ".contains(" $normalized ")

    fun matchesWithTypo(text: String): Boolean {
        if (maxTypoDistance == 0) return false

        val words = text.split(' ')
        if (words.size < wordCount) return false

        // Compares each run of wordCount consecutive words to the term; the length check skips the
        // matrix when lengths already differ by more than the budget, since the distance is at
        // least that difference.
        return words.windowed(wordCount).any { window ->
            val candidate = window.joinToString(" ")
            abs(candidate.length - normalized.length) <= maxTypoDistance &&
                damerauLevenshteinDistance(candidate, normalized) <= maxTypoDistance
        }
    }
}
