/*
 * Renders one cookbook as a clickable card with its recipe count. CookbookTileAction supplies the
 * click behaviour that switches the recipe library to this book's recipes. The tile takes its
 * action only as a function value, and the action is one because it implements () -> Unit. The
 * action writes five Compose states owned by its caller, and it reads only the cookbook's id.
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
import de.dalsanex.buddy.data.Kochbuch

/** A cookbook tile: title, author and how many recipes come from the book. */
@Composable
fun CookbookTile(kochbuch: Kochbuch, usage: Int, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(4.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(kochbuch.titel, style = MaterialTheme.typography.titleMedium)
            Text(kochbuch.autor, style = MaterialTheme.typography.bodyMedium)
            // Only exactly 1 is singular; 0 shows "0 Rezepte".
            Text(if (usage == 1) "1 Rezept" else "$usage Rezepte", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Shows the recipes of one cookbook: its filter is set, the blog filter and the search cleared. */
class CookbookTileAction(
    private val kochbuch: Kochbuch,
    private val selectedCookbookFilterId: MutableState<Long?>,
    private val selectedFoodblogFilterId: MutableState<Long?>,
    private val selectedFilter: MutableState<RecipeLibraryFilter>,
    private val selectedSection: MutableState<RecipeLibrarySection>,
    private val searchQuery: MutableState<String>
) : () -> Unit {
    /**
     * Sets the cookbook id and clears the blog id, so only one source filter holds an id
     * afterwards. It also selects the COOKBOOK filter and the recipe section.
     */
    override fun invoke() {
        selectedCookbookFilterId.value = kochbuch.id
        selectedFoodblogFilterId.value = null
        selectedFilter.value = RecipeLibraryFilter.COOKBOOK
        selectedSection.value = RecipeLibrarySection.RECIPES
        // An empty query keeps an earlier search from narrowing the book's list.
        searchQuery.value = ""
    }
}
