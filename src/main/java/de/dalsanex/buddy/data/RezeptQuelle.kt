/*
 * Where a Rezept comes from; Rezept defaults to EIGENES_REZEPT.
 */
package de.dalsanex.buddy.data

enum class RezeptQuelle {
    EIGENES_REZEPT,
    KOCHBUCH,
    FOODBLOG
}
