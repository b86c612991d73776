/*
 * Sorts Kochbuch entries ascending by id, comparing the id values directly.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Kochbuch

private val CookbookCsvIdComparator = compareBy<Kochbuch> { it.id }
