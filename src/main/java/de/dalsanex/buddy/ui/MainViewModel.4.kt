package de.dalsanex.buddy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.dalsanex.buddy.data.EinkaufspositionsZusammenfassung
import de.dalsanex.buddy.data.SuMaRepository
import kotlinx.coroutines.launch

// View model actions that run suspend repository calls in viewModelScope.
class MainViewModel(
    application: Application,
    private val repository: SuMaRepository,
) : AndroidViewModel(application) {
    fun vormerkungenUebernehmen(ids: List<Long>) {
        // Fire-and-forget: failures are not caught here.
        viewModelScope.launch { repository.vormerkungenUebernehmen(ids) }
    }

    fun einkaufspositionenZusammenfassungenSpeichern(
        zusammenfassungen: List<EinkaufspositionsZusammenfassung>,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            // Any exception from the save goes to onError, with a fixed German text when it has no
            // message. This includes cancellation when the view model is cleared mid-save. Both
            // callbacks run in viewModelScope, on the main thread.
            runCatching {
                repository.einkaufspositionenZusammenfassungenSpeichern(zusammenfassungen)
            }.onSuccess {
                onSuccess()
            }.onFailure { throwable ->
                onError(throwable.message ?: "Die Positionen konnten nicht zusammengefasst werden.")
            }
        }
    }

    fun einkaufspositionZusammenfassungAktualisieren(
        groupId: Long,
        menge: String,
        name: String,
    ) {
        // Blank or whitespace-only names are dropped silently: no repository call and no feedback.
        if (name.isBlank()) {
            return
        }

        viewModelScope.launch {
            repository.einkaufspositionZusammenfassungAktualisieren(
                groupId,
                menge,
                name,
            )
        }
    }

    fun einkaufspositionZusammenfassungAufloesen(groupId: Long) {
        viewModelScope.launch {
            repository.einkaufspositionZusammenfassungAufloesen(groupId)
        }
    }

    fun leereEinkaufslisteErstellen() {
        viewModelScope.launch {
            repository.leereEinkaufslisteErstellen()
        }
    }

    fun einkaufStarten() {
        viewModelScope.launch {
            repository.einkaufStarten()
        }
    }

    fun einkaufBearbeiten() {
        viewModelScope.launch {
            repository.einkaufBearbeiten()
        }
    }

    fun einkaufspositionenGekauftSetzen(
        ids: List<Long>,
        gekauft: Boolean,
    ) {
        viewModelScope.launch {
            repository.einkaufspositionenGekauftSetzen(ids, gekauft)
        }
    }

    fun einkaufBeenden(onFinished: () -> Unit) {
        viewModelScope.launch {
            repository.einkaufBeenden()
            // Runs only after einkaufBeenden returns normally. It is skipped if that call throws
            // or the scope is cancelled first.
            onFinished()
        }
    }
}
