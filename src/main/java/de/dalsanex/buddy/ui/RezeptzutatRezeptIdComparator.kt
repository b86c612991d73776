/*
 * Sorts recipe ingredients by rezeptId only, grouping each recipe's ingredients together.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezeptzutat

private val RezeptzutatRezeptIdComparator = compareBy<Rezeptzutat> { it.rezeptId }
