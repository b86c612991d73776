/*
 * Holds a post's title and URL, plus an optional publish time, image URL and excerpt.
 */
package de.dalsanex.buddy.data

import java.time.Instant

data class FoodblogPost(
    val title: String,
    val url: String,
    val publishedAt: Instant? = null,
    val imageUrl: String = "",
    val excerpt: String = ""
)
