/*
 * Orders Foodblog records by ascending id, using the natural ordering of id.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Foodblog

private val FoodblogIdComparator = compareBy<Foodblog> { it.id }
