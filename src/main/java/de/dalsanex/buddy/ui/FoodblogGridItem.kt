package de.dalsanex.buddy.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.dalsanex.buddy.data.Foodblog

/**
 * Like the cookbook tile but without a usage count.
 */
class FoodblogGridItem(
    private val items: List<Foodblog>,
    private val selectedFoodblogFilterId: MutableState<Long?>,
    private val selectedCookbookFilterId: MutableState<Long?>,
    private val selectedFilter: MutableState<RecipeLibraryFilter>,
    private val selectedSection: MutableState<RecipeLibrarySection>,
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val foodblog = items[index]
        // Keyed on the holders, not their values, so changes to the states do not recreate the
        // action.
        val onClick = remember(
            foodblog,
            selectedFoodblogFilterId,
            selectedCookbookFilterId,
            selectedFilter,
            selectedSection,
            searchQuery
        ) {
            FoodblogTileAction(
                foodblog,
                selectedFoodblogFilterId,
                selectedCookbookFilterId,
                selectedFilter,
                selectedSection,
                searchQuery
            )
        }
        FoodblogTile(foodblog, onClick)
    }
}
