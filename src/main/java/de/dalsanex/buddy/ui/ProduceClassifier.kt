package de.dalsanex.buddy.ui

internal class ProduceClassifier(
    canonicalTerms: Collection<String> = ProduceCatalogData.canonicalTerms,
    aliases: Collection<String> = ProduceCatalogData.aliases,
    exclusionTerms: Collection<String> = ProduceCatalogData.exclusionTerms
) {
    private val canonicalTerms = canonicalTerms.toMatchTerms(typoMinLength = 5)
    private val aliases = aliases.toMatchTerms(typoMinLength = 5)
    /**
     * Exclusions allow typos only for terms of length 7 or more and at distance 1, unlike
     * canonical terms and aliases.
     */
    private val exclusionTerms = exclusionTerms.toMatchTerms(typoMinLength = 7, maxDistance = 1)
    /**
     * Keyed by normalized text, so inputs that normalize alike are classified once.
     */
    private val resultCache = mutableMapOf<String, Boolean>()

    fun isProduce(description: String): Boolean {
        val normalized = normalizeProduceText(description)
        // Blank input after normalization is never produce and is not cached.
        if (normalized.isBlank()) return false
        return resultCache.getOrPut(normalized) { classify(normalized) }
    }

    // Exclusions win over matches; exact matches are checked before typo-tolerant ones.
    private fun classify(normalized: String): Boolean {
        if (exclusionTerms.any { it.matchesExactly(normalized) }) return false
        // A typo-tolerant exclusion match still overrides an exact produce match.
        if (exclusionTerms.any { it.matchesWithTypo(normalized) }) return false
        if (canonicalTerms.any { it.matchesExactly(normalized) }) return true
        if (aliases.any { it.matchesExactly(normalized) }) return true
        if (canonicalTerms.any { it.matchesWithTypo(normalized) }) return true
        return aliases.any { it.matchesWithTypo(normalized) }
    }
}
