/*
 * Groups Long values by themselves, so each distinct value is its own key.
 */
package de.dalsanex.buddy.ui

import kotlin.collections.Grouping

private class LongGrouping(
    private val source: Iterable<Long>,
) : Grouping<Long, Long> {
    override fun sourceIterator(): Iterator<Long> = source.iterator()

    override fun keyOf(element: Long): Long = element
}
