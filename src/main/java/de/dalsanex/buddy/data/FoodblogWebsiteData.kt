/*
 * Bundles a site's name, URL, description and its list of image candidates.
 */
package de.dalsanex.buddy.data

data class FoodblogWebsiteData(
    val name: String,
    val url: String,
    val beschreibung: String,
    val bilder: List<FoodblogImageCandidate>
)
