/*
 * Sorts Einkaufsliste entries ascending by id, with no further tie-breaking.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Einkaufsliste

private val EinkaufslisteIdComparator = compareBy<Einkaufsliste> { it.id }
