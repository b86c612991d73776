/*
 * Loads the latest posts of several food blogs in parallel and merges each outcome into the view
 * model's per-blog posts state, keyed by blog id. Each blog gets its own coroutine, and a result
 * is dropped when the view model's current request id for that blog no longer matches the one
 * passed in, so only the newest load writes.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Foodblog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

internal suspend fun foodblogBeitraegeLaden(
    foodblogs: List<Foodblog>,
    requestIds: Map<Long, Long>,
    model: MainViewModel
) {
    // supervisorScope keeps one blog's failing coroutine from cancelling the other loads, and the
    // function returns only after every load has finished.
    supervisorScope {
        foodblogs.forEach { foodblog ->
            launch {
                // Every blog in the list needs an entry in requestIds, because getValue throws
                // otherwise.
                val requestId = requestIds.getValue(foodblog.id)
                val result = runCatching {
                    withContext(Dispatchers.IO) {
                        loadFoodblogPostStep(foodblog)
                    }
                }
                // A newer request for this blog has replaced this one
                if (model.foodblogPostsRequestIds[foodblog.id] != requestId) {
                    return@launch
                }
                // On success the entry is replaced, and hasMore is true only with a feed URL and
                // fewer than MAX_FOODBLOG_POSTS posts. On failure the earlier posts and paging are
                // kept, and nextPage defaults to 2.
                model._foodblogPosts.update { current ->
                    current + (
                        foodblog.id to result.fold(
                            onSuccess = { page ->
                                FoodblogPostsUiState(
                                    posts = page.posts,
                                    sourceUrl = foodblog.url,
                                    feedUrl = page.feedUrl,
                                    hasMore = page.feedUrl != null && page.posts.size < MAX_FOODBLOG_POSTS
                                )
                            },
                            onFailure = { throwable ->
                                FoodblogPostsUiState(
                                    posts = current[foodblog.id]?.posts.orEmpty(),
                                    error = throwable.message
                                        ?: "Die aktuellen Beiträge konnten nicht geladen werden.",
                                    sourceUrl = foodblog.url,
                                    feedUrl = current[foodblog.id]?.feedUrl,
                                    nextPage = current[foodblog.id]?.nextPage ?: 2,
                                    hasMore = current[foodblog.id]?.hasMore ?: false
                                )
                            }
                        )
                    )
                }
            }
        }
    }
}
