/*
 * Checks the pure shopping helpers: term suggestions from history and default terms, the produce
 * classifier, sorting, grouping of similar ingredients and summing of quantities. Robolectric is
 * used here only so that the default terms can be read from res/raw.
 */
package de.dalsanex.buddy

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.dalsanex.buddy.data.ShoppingIngredientCandidate
import de.dalsanex.buddy.data.aggregateShoppingQuantities
import de.dalsanex.buddy.data.shoppingIngredientSuggestionGroups
import de.dalsanex.buddy.ui.ProduceClassifier
import de.dalsanex.buddy.ui.ShoppingListSortMode
import de.dalsanex.buddy.ui.ShoppingTermHistoryEntry
import de.dalsanex.buddy.ui.shoppingTermSuggestions
import de.dalsanex.buddy.ui.sortShoppingListEntries
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShoppingHelpersTest {
    /** Suggestions from history and the default terms of res/raw, sorting, groups, quantities. */
    @Test
    fun shoppingHelpers() {
        val defaults = ApplicationProvider.getApplicationContext<Context>().resources
            .openRawResource(R.raw.shopping_terms_de).bufferedReader().readLines()
        // The two history entries differ only in case, with counts 5 and 9. The expected
        // lower-case "milchreis" is the one with 9, "Milch" comes from the defaults, and limit 2
        // cuts off the rest.
        val history = listOf(ShoppingTermHistoryEntry("Milchreis", 5), ShoppingTermHistoryEntry("milchreis", 9))
        assertEquals(listOf("milchreis", "Milch"), shoppingTermSuggestions("milch", history, defaults, limit = 2))
        assertEquals(emptyList<String>(), shoppingTermSuggestions(" ", history, defaults))

        val produce = ProduceClassifier()
        assertTrue(produce.isProduce("Tomaten"))
        assertFalse(produce.isProduce("Tomatenmark"))
        // completedLast puts the ticked "Äpfel" after every open entry. "Brot" coming before
        // "zucker" shows that the alphabetical order ignores letter case.
        val sorted = sortShoppingListEntries(
            listOf("zucker" to false, "Äpfel" to true, "Brot" to false, "Bananen" to false),
            ShoppingListSortMode.ALPHABETICAL,
            completedLast = true,
            produceFirst = true,
            description = { it.first },
            completed = { it.second },
            produce = { produce.isProduce(it.first) },
        )
        assertEquals(listOf("Bananen", "Brot", "zucker", "Äpfel"), sorted.map { it.first })

        // "Zwiebel" and "fein gehackte Zwiebeln" form one group despite the plural and the extra
        // words. "Milch" stands alone, so it forms no group.
        val groups = shoppingIngredientSuggestionGroups(listOf(
            ShoppingIngredientCandidate("1", "Zwiebel"),
            ShoppingIngredientCandidate("2", "fein gehackte Zwiebeln"),
            ShoppingIngredientCandidate("3", "Milch"),
        ))
        assertEquals(listOf(listOf("1", "2")), groups)

        // 500 g plus 0,75 kg gives "1,25 kg" with a decimal comma, and "1 1/2" plus "1,5" gives
        // "3". Mass and volume cannot be added, which yields an empty string.
        assertEquals("1,25 kg", aggregateShoppingQuantities(listOf("500 g", "0,75 kg")))
        assertEquals("3", aggregateShoppingQuantities(listOf("1 1/2", "1,5")))
        assertEquals("", aggregateShoppingQuantities(listOf("200 g", "1 l")))
    }
}
