/*
 * Sorts Foodblog entries ascending by id, comparing the id values directly.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Foodblog

private val FoodblogCsvIdComparator = compareBy<Foodblog> { it.id }
