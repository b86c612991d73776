package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.FoodblogPost

/** UI-Zustand der Foodblog-Seite (Erstladen + "Mehr laden"). */
data class FoodblogPostsUiState(
    val isLoading: Boolean = false,
    val posts: List<FoodblogPost> = emptyList(),
    val error: String? = null,
    val sourceUrl: String? = null,
    val feedUrl: String? = null,
    val nextPage: Int = 2,
    val hasMore: Boolean = false,
    val isLoadingMore: Boolean = false,
    val loadMoreError: String? = null,
)
