/*
 * Orders Rezept entries by ascending id, using the natural ordering of id.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezept

private val RezeptIdComparator = compareBy<Rezept> { it.id }
