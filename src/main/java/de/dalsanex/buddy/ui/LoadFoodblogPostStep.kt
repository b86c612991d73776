/*
 * Loads a foodblog's post page by delegating to FoodblogLatestPostsLoader. It is not a suspend
 * function, so it blocks the calling thread.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FoodblogLatestPostsLoader
import de.dalsanex.buddy.data.FoodblogPostPage

internal fun loadFoodblogPostStep(foodblog: Foodblog): FoodblogPostPage =
    FoodblogLatestPostsLoader.load(foodblog)
