/*
 * Checks the scanned-recipe text parser on one German page. parse yields the name, the person
 * count and pairs of amount and ingredient name, parsePreparation yields the numbered steps, and
 * parseBookTitle picks the title line.
 */
package de.dalsanex.buddy

import de.dalsanex.buddy.ui.RecipeTextParser
import de.dalsanex.buddy.ui.ScannedRecipe
import de.dalsanex.buddy.ui.ScannedRecipeIngredient
import org.junit.Assert.assertEquals
import org.junit.Test

class RecipeTextParserTest {
    /** A scanned page gives name, persons and ingredients; preparation steps; a book title. */
    @Test
    fun parsesScannedRecipeText() {
        // The expected values show several rules. The leading dash of an ingredient is stripped. A
        // wrapped line is joined to its step with a space. Steps are split by a blank line. The
        // "Tipp:" line is not part of the preparation.
        val text = """
            Rezept
            Schneller Apfelkuchen
            Zutaten für 4 Personen:
            - 200 g Mehl
            2 Eier
            eine Prise Salz
            Zubereitung
            1. Mehl sieben.
            2. Eier unterrühren
            und glatt rühren.
            Tipp: warm servieren
        """.trimIndent()
        assertEquals(
            ScannedRecipe("Schneller Apfelkuchen", 4, listOf(
                ScannedRecipeIngredient("200 g", "Mehl"),
                ScannedRecipeIngredient("2", "Eier"),
                ScannedRecipeIngredient("eine Prise", "Salz"),
            )),
            RecipeTextParser.parse(text),
        )
        assertEquals("1. Mehl sieben.\n\n2. Eier unterrühren und glatt rühren.", RecipeTextParser.parsePreparation(text))
        // A preparation-time line above the ingredients is no preparation heading.
        assertEquals("1. Mehl sieben.\n\n2. Eier unterrühren und glatt rühren.", RecipeTextParser.parsePreparation("Zubereitungszeit: 30 Minuten\n$text"))
        // The title line loses its surrounding spaces, and the "Kochbuch" and "Seite 3" lines are
        // not taken.
        assertEquals("Backen mit Oma", RecipeTextParser.parseBookTitle("Kochbuch\n  Backen mit Oma \nSeite 3"))
    }
}
