/*
 * Bundles an image's local path, its source URL and a label.
 */
package de.dalsanex.buddy.data

data class FoodblogImageCandidate(
    val localPath: String,
    val sourceUrl: String,
    val label: String
)
