/*
 * Turns free-form German recipe text into structured data: parse finds a serving count, an
 * ingredient list and a title, parsePreparation rebuilds the preparation steps as paragraphs, and
 * parseBookTitle picks a plausible first line. Each function first normalizes the lines, then uses
 * the heading regexes to cut out the section after a heading. When no heading is found, it falls
 * back to line-shape heuristics. The object holds only compiled regexes, so calls share no mutable
 * state.
 */
package de.dalsanex.buddy.ui

import java.util.Locale

object RecipeTextParser {

    /**
     * Matches a whole line such as "Zutaten:" or "Zutaten (für 4 Personen)"; parse starts the
     * ingredient block after it and parsePreparation drops such lines.
     */
    private val ingredientHeading = Regex(
        """^(?:zutaten|zutatenliste)\s*:?(?:\s*[({]?(?:für|fuer)\s+.*[)}]?)?$""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Anchored only at the start, so any line beginning with one of these words, e.g. "Tipp: kühl
     * lagern", ends the ingredient block.
     */
    private val nextSectionHeading = Regex(
        """^(?:zubereitung|anleitung|zubereitungsart|ubereitung|schritte|zubereitungsschritte|so geht'?s|so wird'?s gemacht|tipps?|hinweise?|nährwerte|naehrwerte).*$""",
        RegexOption.IGNORE_CASE,
    )
    private val preparationHeading = Regex(
        """^(?:zubereitung|anleitung|zubereitungsart|ubereitung|schritte|zubereitungsschritte|so geht'?s|so wird'?s gemacht)\b\s*:?.*$""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Ends the preparation section; lines before the preparation heading are already dropped, so
     * an earlier "Tipps" line does not cut it short.
     */
    private val preparationEndHeading = Regex(
        """^(?:tipps?|hinweise?|nährwerte|naehrwerte)\s*:?.*$""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The first pattern catches "für 4 Personen", the second "Portionen: 4"; both capture up to
     * three digits in group 1.
     */
    private val personsPatterns = listOf(
        Regex("""(?:für|fuer)?\s*(\d{1,3})\s*(?:personen|portionen)""", RegexOption.IGNORE_CASE),
        Regex("""(?:personen|portionen)\s*:?\s*(\d{1,3})""", RegexOption.IGNORE_CASE),
    )
    /**
     * Splits a line into amount and name, e.g. "1 1/2 TL Salz" gives amount "1 1/2 TL" and name
     * "Salz", and "200 g Mehl" gives "200 g" and "Mehl".
     */
    private val leadingAmount = Regex(
        """^(?<amount>(?:(?:ca\.?|etwa|circa)\s+)?(?:\d+\s+\d+\s*[/⁄∕]\s*\d+|\d+\s*[/⁄∕]\s*\d+|\d+(?:[.,]\d+)?|[¼½¾⅓⅔⅛⅜⅝⅞]|ein(?:e|en|em|er|es)?|etwas|einige|mehrere)(?:\s*(?:kg|gr\.?|gramm|g|mg|liter|l|ml|cl|dl|el|tl|stück|st\.?|stk\.?|dose(?:n)?|packung(?:en)?|päckchen|paeckchen|bund|prise(?:n)?|tasse(?:n)?|becher|scheibe(?:n)?|zehe(?:n)?))?)(?:\s+|$)(?<name>.+)$""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Fallback filter when no ingredient heading exists; a quantity word must be followed by
     * whitespace, so "Einleitung" is not matched.
     */
    private val likelyIngredient = Regex(
        """^(?:(?:ca\.?|etwa|circa)\s+)?(?:\d|[¼½¾⅓⅔⅛⅜⅝⅞]|ein(?:e|en|em|er|es)?\s|etwas\s)""",
        RegexOption.IGNORE_CASE,
    )
    private val ignoredTitleLine = Regex(
        """^(?:rezept|zutaten|zubereitung|anleitung|portionen?|personen?|zubereitungszeit|arbeitszeit|gesamtzeit|www\.|https?://).*$""",
        RegexOption.IGNORE_CASE,
    )
    private val preparationBullet = Regex("""^[•·▪◦‣✓✔\-–—]+\s*""")
    private val preparationNumber = Regex("""^(\d{1,3})\s*[.)]\s*""")
    private val preparationBareNumber = Regex("""^(\d{1,3})$""")
    /**
     * The lookahead requires a letter after the number without consuming it, so "3 Zwiebeln"
     * matches but "3 4" does not.
     */
    private val preparationLeadingNumber = Regex("""^(\d{1,3})\s+(?=\p{L})""")

    fun parse(text: String): ScannedRecipe {
        val lines = cleanedLines(text)
        // The first line where any pattern yields a number wins; coerceIn turns "0 Personen" into
        // 1.
        val persons = lines.firstNotNullOfOrNull { line ->
            personsPatterns.firstNotNullOfOrNull { pattern ->
                pattern.find(line)?.groupValues?.getOrNull(1)?.toIntOrNull()
            }
        }?.coerceIn(1, 999)

        val headingIndex = lines.indexOfFirst { ingredientHeading.matches(it) }
        val candidates = if (headingIndex >= 0) {
            lines.drop(headingIndex + 1).takeWhile { !nextSectionHeading.matches(it) }
        } else {
            lines.filter { likelyIngredient.containsMatchIn(it) }
        }

        val ingredients = candidates
            .mapNotNull(::parseIngredient)
            .distinctBy { "${it.amount.lowercase(Locale.ROOT)}|${it.name.lowercase(Locale.ROOT)}" }

        val nameSearchEnd = if (headingIndex > 0) headingIndex else lines.size
        val title = lines
            .take(nameSearchEnd)
            .firstOrNull { line ->
                !ignoredTitleLine.matches(line) &&
                    personsPatterns.none { it.containsMatchIn(line) } &&
                    !likelyIngredient.containsMatchIn(line) &&
                    line.length in 2..100
            }
            .orEmpty()

        return ScannedRecipe(
            name = title,
            persons = persons,
            ingredients = ingredients,
        )
    }

    /**
     * Returns the steps joined by blank lines, or an empty string when no lines remain.
     */
    fun parsePreparation(text: String): String {
        val lines = text.lineSequence()
            .map(::cleanPreparationLine)
            .filter { it.isNotBlank() }
            .toList()
        val headingIndex = lines.indexOfFirst { preparationHeading.matches(it) }
        val sectionLines = (if (headingIndex >= 0) lines.drop(headingIndex + 1) else lines)
            .takeWhile { !preparationEndHeading.matches(it) }
            .filter { !ingredientHeading.matches(it) }

        // Lines starting with a bare number only count as steps when they form
        // an ascending run (1, 2, 3 ...) of at least two entries.
        val implicitStepIndexes = sectionLines
            .mapIndexedNotNull { index, line ->
                implicitPreparationStepNumber(line)?.let { index to it }
            }
            .let { candidates ->
                candidates.indices
                    .asSequence()
                    .map { start ->
                        val sequence = mutableListOf(candidates[start])
                        // Greedy chain: from each start, later candidates are added only when
                        // their number is the last one plus one, so numbers 1, 5, 2, 3 from the
                        // first start give the run 1, 2, 3.
                        candidates.drop(start + 1).forEach { candidate ->
                            if (candidate.second == sequence.last().second + 1) sequence.add(candidate)
                        }
                        sequence
                    }
                    .maxByOrNull(MutableList<Pair<Int, Int>>::size)
                    .orEmpty()
                    .takeIf { it.size >= 2 }
                    .orEmpty()
            }
            .map { it.first }
            .toSet()

        // implicitStepIndexes holds positions in sectionLines, so callers must pass indexes
        // relative to sectionLines.
        fun startsStep(index: Int, line: String): Boolean =
            preparationNumber.containsMatchIn(line) || line.startsWith("• ") || index in implicitStepIndexes

        val firstStepIndex = sectionLines.indices.firstOrNull { startsStep(it, sectionLines[it]) } ?: -1
        // Without a heading, intro text before the first step is dropped; with a heading, every
        // section line is kept.
        val effectiveSectionLines = if (headingIndex < 0 && firstStepIndex > 0) {
            sectionLines.drop(firstStepIndex)
        } else {
            sectionLines
        }
        // Offset that maps indexes in effectiveSectionLines back to sectionLines, so the lookups
        // in implicitStepIndexes stay correct after the drop.
        val firstOriginalStepIndex = if (headingIndex < 0 && firstStepIndex > 0) firstStepIndex else 0

        // Lines that do not start a new step are appended to the previous step.
        return buildList {
            effectiveSectionLines.forEachIndexed { index, line ->
                val originalIndex = index + firstOriginalStepIndex
                val startsNewStep = startsStep(originalIndex, line)
                val normalisedLine = if (originalIndex in implicitStepIndexes) {
                    normalizeImplicitPreparationStep(line)
                } else {
                    line
                }
                // The first line always opens a step, even when it is not numbered.
                if (isEmpty() || startsNewStep) {
                    add(normalisedLine)
                } else {
                    set(lastIndex, "${last().trimEnd()} ${normalisedLine.trimStart()}")
                }
            }
        }.joinToString("\n\n").trim()
    }

    /**
     * Skips lines that are only "Kochbuch" or "Rezept(e)", and returns an empty string when no
     * line fits.
     */
    fun parseBookTitle(text: String): String =
        cleanedLines(text)
            .firstOrNull { line ->
                line.length in 2..120 &&
                    !Regex("""^(?:kochbuch|rezepte?)$""", RegexOption.IGNORE_CASE).matches(line)
            }
            .orEmpty()

    /**
     * Lines mentioning servings are rejected. When leadingAmount does not match, the whole line
     * becomes the name with an empty amount.
     */
    private fun parseIngredient(line: String): ScannedRecipeIngredient? {
        if (line.length !in 2..160) return null
        if (personsPatterns.any { it.containsMatchIn(line) }) return null
        val match = leadingAmount.matchEntire(line)
        val amount = match?.groups?.get("amount")?.value.orEmpty().trim()
        val name = (match?.groups?.get("name")?.value ?: line)
            .trim(' ', '-', '–', '—', ':', ';', '•', ',')
        if (name.isBlank()) return null
        return ScannedRecipeIngredient(amount = amount, name = name)
    }

    /**
     * Strips leading bullet characters and collapses whitespace, so the heading regexes see plain
     * words.
     */
    private fun cleanLine(value: String): String =
        value.trim()
            .replace(Regex("""^[•·▪◦‣✓✔\-–—]+\s*"""), "")
            .replace(Regex("""\s+"""), " ")
            .trim()

    /**
     * Rewrites any leading bullet run as "• ", so that startsStep recognizes it; unlike cleanLine,
     * the bullet is kept.
     */
    private fun cleanPreparationLine(value: String): String =
        value.trim()
            .replace(Regex("""\s+"""), " ")
            .let { line ->
                if (preparationBullet.containsMatchIn(line)) "• ${line.replaceFirst(preparationBullet, "").trim()}" else line
            }
            .trimEnd()

    /**
     * A line made up only of a number is tried first; otherwise the code takes a number that is
     * followed by a letter.
     */
    private fun implicitPreparationStepNumber(line: String): Int? =
        preparationBareNumber.matchEntire(line)?.groupValues?.get(1)?.toIntOrNull()
            ?: preparationLeadingNumber.find(line)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Turns "3" into "3." and "3 Zwiebeln würfeln" into "3. Zwiebeln würfeln", matching the
     * explicit numbered style.
     */
    private fun normalizeImplicitPreparationStep(line: String): String {
        val bareMatch = preparationBareNumber.matchEntire(line)
        if (bareMatch != null) return "${bareMatch.groupValues[1]}."

        val match = preparationLeadingNumber.find(line)
        if (match != null) {
            val rest = line.removeRange(match.range).trimStart()
            return "${match.groupValues[1]}. $rest".trimEnd()
        }
        return line
    }

    private fun cleanedLines(text: String): List<String> =
        text.lineSequence()
            .map(::cleanLine)
            .filter { it.isNotBlank() }
            .toList()
}
