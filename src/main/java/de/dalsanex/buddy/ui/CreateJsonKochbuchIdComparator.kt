/*
 * Orders Kochbuch records by ascending id, using the natural ordering of id.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Kochbuch

private val CreateJsonKochbuchIdComparator = compareBy<Kochbuch> { it.id }
