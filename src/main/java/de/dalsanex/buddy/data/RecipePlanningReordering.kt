/*
 * Computes preview start days for moving a planning, either by swapping with the planning at the
 * target or by inserting and pushing later ones back. Both return planning id to start day for
 * every scheduled planning, or null when the move changes nothing or overlaps fixed or occupied
 * days.
 */
package de.dalsanex.buddy.data

fun rezeptplanungsTauschVorschau(
    planungen: List<Rezeptplanung>,
    festeTage: Set<Long>,
    planungId: Long,
    zielTag: Long
): Map<Long, Long>? {
    val planung = planungen.firstOrNull { it.id == planungId } ?: return null
    val ursprungsTag = planung.geplanterTag ?: return null
    // A target inside the planning's own span does nothing, e.g. start 10 with tage 3 covers 10 to
    // 12.
    if (ursprungsTag <= zielTag && zielTag < ursprungsTag + planung.tage) return null

    val belegteTage = planungen
        .mapNotNull { p -> p.geplanterTag?.let { tag -> p.id to tag } }
        .toMap()
    // Finds another scheduled planning whose span covers the target day.
    val zielPlanung = planungen.firstOrNull { p ->
        if (p.id == planungId) return@firstOrNull false
        val planungBeginn = p.geplanterTag ?: return@firstOrNull false
        planungBeginn <= zielTag && zielTag < planungBeginn + p.tage
    }
    val neueTage = belegteTage.toMutableMap()
    // If one is found, the two exchange start days; otherwise the planning simply moves to
    // zielTag.
    neueTage[planungId] = zielPlanung?.geplanterTag ?: zielTag
    if (zielPlanung != null) {
        neueTage[zielPlanung.id] = ursprungsTag
    }

    return if (rezeptplanungsTageSindGueltig(planungen, festeTage, neueTage)) neueTage else null
}

fun rezeptplanungsEinfuegeVorschau(
    planungen: List<Rezeptplanung>,
    festeTage: Set<Long>,
    planungId: Long,
    einfuegeTag: Long
): Map<Long, Long>? {
    val planung = planungen.firstOrNull { it.id == planungId } ?: return null
    val ursprungsTag = planung.geplanterTag ?: return null
    if (ursprungsTag <= einfuegeTag && einfuegeTag < ursprungsTag + planung.tage) return null

    val neueTage = planungen
        .mapNotNull { p ->
            p.geplanterTag?.let { tag ->
                p.id to when {
                    p.id == planungId -> einfuegeTag
                    // Plannings starting at or after the insert day shift by the moved planning's
                    // length, e.g. insert at 5 with tage 2 moves day 7 to 9.
                    tag >= einfuegeTag -> tag + planung.tage
                    else -> tag
                }
            }
        }
        .toMap()

    return if (rezeptplanungsTageSindGueltig(planungen, festeTage, neueTage)) neueTage else null
}

// Checks that no planned day overlaps a fixed day or another planning's days.
private fun rezeptplanungsTageSindGueltig(
    planungen: List<Rezeptplanung>,
    festeTage: Set<Long>,
    tageNachPlanungId: Map<Long, Long>
): Boolean {
    // Fixed days are seeded first, so touching one fails; the first day claimed twice returns
    // false.
    val belegteTage = festeTage.toMutableSet()
    planungen
        .filter { tageNachPlanungId.containsKey(it.id) }
        .sortedWith(compareBy<Rezeptplanung> { tageNachPlanungId.getValue(it.id) }.thenBy { it.erstelltAm }.thenBy { it.id })
        .forEach { planung ->
            val start = tageNachPlanungId.getValue(planung.id)
            repeat(planung.tage) { index ->
                if (!belegteTage.add(start + index)) return false
            }
        }
    return true
}
