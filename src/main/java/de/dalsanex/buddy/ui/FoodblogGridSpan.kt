package de.dalsanex.buddy.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import de.dalsanex.buddy.data.Foodblog

class FoodblogGridSpan(
    private val span: LazyGridItemSpanScope.(Foodblog) -> GridItemSpan,
    private val items: List<Foodblog>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Calls the span lambda with the grid scope as receiver, so it can read scope values such as
     * maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(items[index])
}
