/*
 * Renders one foodblog as a clickable card. FoodblogTileAction supplies the click behaviour that
 * switches the recipe library to that blog's recipes. The action is a () -> Unit, so it fits the
 * tile's onClick. It writes five Compose states owned by its caller and uses only the blog's id.
 */
package de.dalsanex.buddy.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.dalsanex.buddy.data.Foodblog

/** A foodblog tile: name and address. */
@Composable
fun FoodblogTile(foodblog: Foodblog, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(4.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(foodblog.name, style = MaterialTheme.typography.titleMedium)
            // The address is shown exactly as stored.
            Text(foodblog.url, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Shows the recipes of one foodblog: its filter is set, the cookbook filter and the search cleared. */
class FoodblogTileAction(
    private val foodblog: Foodblog,
    private val selectedFoodblogFilterId: MutableState<Long?>,
    private val selectedCookbookFilterId: MutableState<Long?>,
    private val selectedFilter: MutableState<RecipeLibraryFilter>,
    private val selectedSection: MutableState<RecipeLibrarySection>,
    private val searchQuery: MutableState<String>
) : () -> Unit {
    /**
     * Sets the blog id and clears the cookbook id, so only one source filter holds an id
     * afterwards. It also selects the FOODBLOG filter and the recipe section.
     */
    override fun invoke() {
        selectedFoodblogFilterId.value = foodblog.id
        selectedCookbookFilterId.value = null
        selectedFilter.value = RecipeLibraryFilter.FOODBLOG
        selectedSection.value = RecipeLibrarySection.RECIPES
        // An empty query keeps an earlier search from narrowing the blog's list.
        searchQuery.value = ""
    }
}
