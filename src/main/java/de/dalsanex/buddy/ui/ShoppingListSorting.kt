/*
 * Turns a stored preference into a sort mode, builds a short summary of the active sort options,
 * and sorts any entry type through caller-supplied accessors. Sorting compares completion status
 * first, then produce, then either German alphabetical order or original position, so ties always
 * keep list order.
 */
package de.dalsanex.buddy.ui

import java.text.Collator
import java.util.Locale

/**
 * Unknown or null names fall back to LIST_ORDER.
 */
fun shoppingListSortModeFromPreference(value: String?): ShoppingListSortMode =
    ShoppingListSortMode.entries.firstOrNull { it.name == value } ?: ShoppingListSortMode.LIST_ORDER

fun shoppingListSortSummary(
    mode: ShoppingListSortMode,
    produceFirst: Boolean,
    completedLast: Boolean
): String = buildList {
    add(mode.label)
    if (produceFirst) add("Obst & Gemüse zuerst")
    if (completedLast) add("Erledigte ans Ende")
}.joinToString(" · ")

fun <T> sortShoppingListEntries(
    entries: List<T>,
    mode: ShoppingListSortMode,
    completedLast: Boolean,
    produceFirst: Boolean = false,
    description: (T) -> String,
    completed: (T) -> Boolean,
    produce: (T) -> Boolean = { false }
): List<T> {
    // Nothing needs reordering, so the same list instance is returned.
    if (mode == ShoppingListSortMode.LIST_ORDER && !completedLast && !produceFirst) return entries
    // PRIMARY strength ignores case and accents, so "Äpfel" and "apfel" compare equal and fall
    // back to their index.
    val collator = Collator.getInstance(Locale.GERMAN).apply { strength = Collator.PRIMARY }
    return entries.withIndex().sortedWith { left, right ->
        val statusComparison = if (completedLast) {
            // Since false sorts before true, entries that are not completed come first.
            completed(left.value).compareTo(completed(right.value))
        } else {
            0
        }
        // Reversed operands so that produce entries come first
        val produceComparison = if (produceFirst) {
            produce(right.value).compareTo(produce(left.value))
        } else {
            0
        }
        statusComparison.takeIf { it != 0 }
            ?: produceComparison.takeIf { it != 0 }
            ?: when {
                mode == ShoppingListSortMode.ALPHABETICAL -> {
                    collator.compare(description(left.value).trim(), description(right.value).trim())
                        .takeIf { it != 0 }
                        ?: left.index.compareTo(right.index)
                }
                else -> left.index.compareTo(right.index)
            }
    }.map { it.value }
}
