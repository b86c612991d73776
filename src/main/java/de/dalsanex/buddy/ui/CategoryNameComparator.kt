/*
 * Orders categories by name regardless of case, lowercasing both names before comparing.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Kategorie

private val CategoryNameComparator = compareBy<Kategorie> { it.name.lowercase() }
