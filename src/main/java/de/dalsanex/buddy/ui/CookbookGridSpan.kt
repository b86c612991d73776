package de.dalsanex.buddy.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import de.dalsanex.buddy.data.Kochbuch

class CookbookGridSpan(
    private val span: LazyGridItemSpanScope.(Kochbuch) -> GridItemSpan,
    private val items: List<Kochbuch>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Calls the span lambda with the grid scope as receiver, so it can read scope values such as
     * maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(items[index])
}
