/*
 * Sorts Vormerkung entries ascending by erstelltAm, with equal timestamps left tied.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Vormerkung

private val VormerkungErstelltAmComparator = compareBy<Vormerkung> { it.erstelltAm }
