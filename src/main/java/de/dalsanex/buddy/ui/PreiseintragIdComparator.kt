/*
 * Sorts Preiseintrag entries ascending by id, comparing the id values directly.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Preiseintrag

private val PreiseintragIdComparator = compareBy<Preiseintrag> { it.id }
