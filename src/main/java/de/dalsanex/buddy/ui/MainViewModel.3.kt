package de.dalsanex.buddy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.dalsanex.buddy.data.AuswahlImportErgebnis
import de.dalsanex.buddy.data.EinkaufslisteMitPositionen
import de.dalsanex.buddy.data.EinkaufslistenImportPosition
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FreierKalendereintrag
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.RezeptMitZutaten
import de.dalsanex.buddy.data.Rezeptplanung
import de.dalsanex.buddy.data.SuMaRepository
import de.dalsanex.buddy.data.Vormerkung
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Every write runs in viewModelScope, so unfinished work is cancelled when this ViewModel is
 * cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: SuMaRepository

    val catalogUiState: StateFlow<CatalogUiState>
    val aktuelleEinkaufsliste: StateFlow<EinkaufslisteMitPositionen>
    val abgeschlosseneEinkaufslisten: StateFlow<List<EinkaufslisteMitPositionen>>
    val vormerkungen: StateFlow<List<Vormerkung>>
    val rezepte: StateFlow<List<RezeptMitZutaten>>
    val kochbuecher: StateFlow<List<Kochbuch>>
    val foodblogs: StateFlow<List<Foodblog>>
    val kategorien: StateFlow<List<Kategorie>>
    val foodblogPosts: StateFlow<Map<Long, FoodblogPostsUiState>>
    val rezeptplanungen: StateFlow<List<Rezeptplanung>>
    val freieKalendereintraege: StateFlow<List<FreierKalendereintrag>>
    val hasShoppingData: StateFlow<Boolean>

    fun einkaufspositionHinzufuegen(
        menge: String,
        bezeichnung: String,
        onSaved: () -> Unit,
    ) {
        // A blank name is dropped before any coroutine starts, so onSaved is never called for it.
        if (bezeichnung.isBlank()) {
            return
        }

        viewModelScope.launch {
            repository.einkaufspositionHinzufuegen(
                menge = menge,
                bezeichnung = bezeichnung,
            )
            // This runs only after the repository call returns. If that call throws, the caller is
            // never told the position was saved.
            onSaved()
        }
    }

    fun einkaufspositionenImportieren(
        positionen: List<EinkaufslistenImportPosition>,
        onResult: (Int?, String?) -> Unit,
    ) {
        viewModelScope.launch {
            // Exactly one of the two callback arguments is non-null. The count goes out on
            // success; on failure the exception message goes out, or fixed text if the exception
            // has none.
            runCatching {
                repository.einkaufspositionenImportieren(positionen)
            }.onSuccess { importedCount ->
                onResult(importedCount, null)
            }.onFailure { throwable ->
                onResult(null, throwable.message ?: "Die Einkaufsliste konnte nicht importiert werden.")
            }
        }
    }

    internal fun auswahldatenImportieren(
        preparedImport: PreparedImport,
        onResult: (AuswahlImportErgebnis?, String?) -> Unit,
    ): Unit {
        viewModelScope.launch {
            auswahldatenImportierenStep(
                preparedImport = preparedImport,
                onResult = onResult,
            )
        }
    }

    fun einkaufspositionAktualisieren(
        id: Long,
        menge: String,
        bezeichnung: String,
    ) {
        // Same blank-name rule as when adding. Here the update is skipped with no signal to the
        // caller.
        if (bezeichnung.isBlank()) {
            return
        }

        viewModelScope.launch {
            repository.einkaufspositionAktualisieren(
                id = id,
                menge = menge,
                bezeichnung = bezeichnung,
            )
        }
    }

    fun einkaufspositionenLoeschen(
        ids: List<Long>,
    ) {
        viewModelScope.launch {
            repository.einkaufspositionenLoeschen(ids)
        }
    }

    fun einkaufspositionenZusammenfassen(
        ids: List<Long>,
        name: String,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            // Only failures reach the caller. Success has no callback, so the caller sees the
            // result through the list flows.
            runCatching {
                repository.einkaufspositionenZusammenfassen(
                    ids = ids,
                    name = name,
                )
            }.onFailure { throwable ->
                onError(
                    throwable.message
                        ?: "Die Positionen konnten nicht zusammengefasst werden.",
                )
            }
        }
    }

}
