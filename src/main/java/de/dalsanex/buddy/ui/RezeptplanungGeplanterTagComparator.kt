package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.Rezeptplanung

// Entries without a planned day sort first
private val RezeptplanungGeplanterTagComparator = compareBy<Rezeptplanung> { it.geplanterTag ?: Long.MIN_VALUE }
