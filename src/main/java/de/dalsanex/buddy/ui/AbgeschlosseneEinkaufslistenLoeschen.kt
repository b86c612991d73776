/*
 * Passes the repository's Int result for the given ids to onDeleted; onDeleted is not called if
 * the repository throws.
 */
package de.dalsanex.buddy.ui

internal suspend fun abgeschlosseneEinkaufslistenLoeschen(
    model: MainViewModel,
    ids: List<Long>,
    onDeleted: (Int) -> Unit
) = onDeleted(model.repository.abgeschlosseneEinkaufslistenLoeschen(ids))
