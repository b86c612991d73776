package de.dalsanex.buddy.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.dalsanex.buddy.data.Kochbuch

/**
 * Renders one cookbook tile and wires its click to the shared filter, section and search states.
 */
class CookbookGridItem(
    private val items: List<Kochbuch>,
    private val cookbookUsageCounts: Map<Long, Int>,
    private val selectedCookbookFilterId: MutableState<Long?>,
    private val selectedFoodblogFilterId: MutableState<Long?>,
    private val selectedFilter: MutableState<RecipeLibraryFilter>,
    private val selectedSection: MutableState<RecipeLibrarySection>,
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val kochbuch = items[index]
        // Cookbooks without any recipe count as unused
        val usage = cookbookUsageCounts[kochbuch.id] ?: 0
        // Keyed on the cookbook and the state holders themselves, not their values, so the action
        // is rebuilt only when another object is passed in.
        val onClick = remember(
            kochbuch,
            selectedCookbookFilterId,
            selectedFoodblogFilterId,
            selectedFilter,
            selectedSection,
            searchQuery
        ) {
            CookbookTileAction(
                kochbuch,
                selectedCookbookFilterId,
                selectedFoodblogFilterId,
                selectedFilter,
                selectedSection,
                searchQuery
            )
        }
        CookbookTile(kochbuch, usage, onClick)
    }
}
