package de.dalsanex.buddy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.SuMaRepository
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: SuMaRepository = RepositoryProvider.get(application)

    fun rezeptLoeschen(rezept: Rezept, onDeleted: () -> Unit) {
        // Callbacks run on the main thread via viewModelScope. They are skipped if the ViewModel
        // is cleared first.
        viewModelScope.launch {
            // The row is deleted before the photo files. If this call throws, the files stay and
            // onDeleted never runs.
            repository.rezeptLoeschen(rezept.id)
            deletePhotoFiles(rezept.fotoPfad)
            onDeleted()
        }
    }

    fun rezeptFoodblogZuordnen(
        rezeptId: Long,
        foodblogId: Long,
        onSaved: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            runCatching {
                repository.rezeptFoodblogZuordnen(rezeptId, foodblogId)
            }.onSuccess {
                onSaved()
            }.onFailure { error ->
                onError(error.message ?: "Der Foodblog konnte diesem Rezept nicht zugeordnet werden.")
            }
        }
    }

    fun rezeptplanungenHinzufuegen(rezeptIds: List<Long>, onFinished: (Int) -> Unit) {
        viewModelScope.launch {
            val ok = repository.rezeptplanungenHinzufuegen(rezeptIds)
            // Reports how many entries the repository returned, which may be fewer than
            // rezeptIds.size.
            onFinished(ok.size)
        }
    }

    fun rezeptplanungPersonenAktualisieren(planungId: Long, personen: Int) {
        // Counts of zero or below are dropped silently and never reach the repository.
        if (personen <= 0) return
        viewModelScope.launch {
            repository.rezeptplanungPersonenAktualisieren(planungId, personen)
        }
    }

    fun rezeptplanungTagAktualisieren(planungId: Long, epochDay: Long?) {
        viewModelScope.launch {
            repository.rezeptplanungTagAktualisieren(planungId, epochDay)
        }
    }

    fun rezeptplanungTauschen(planungId: Long, epochDay: Long) {
        viewModelScope.launch {
            repository.rezeptplanungTauschen(planungId, epochDay)
        }
    }

    fun rezeptplanungEinfuegen(planungId: Long, epochDay: Long) {
        viewModelScope.launch {
            repository.rezeptplanungEinfuegen(planungId, epochDay)
        }
    }

    fun rezeptplanungTageAktualisieren(planungId: Long, tage: Int) {
        // Only one or two days are accepted
        if (tage !in 1..2) return
        viewModelScope.launch {
            repository.rezeptplanungTageAktualisieren(planungId, tage)
        }
    }

    fun rezeptplanungLoeschen(planungId: Long) {
        viewModelScope.launch {
            repository.rezeptplanungLoeschen(planungId)
        }
    }

}
