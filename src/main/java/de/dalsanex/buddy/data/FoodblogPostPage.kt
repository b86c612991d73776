/*
 * Groups a list of posts with an optional feed URL.
 */
package de.dalsanex.buddy.data

data class FoodblogPostPage(
    val posts: List<FoodblogPost>,
    val feedUrl: String? = null
)
