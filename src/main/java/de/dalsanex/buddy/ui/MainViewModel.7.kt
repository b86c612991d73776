package de.dalsanex.buddy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FoodblogWebsiteData
import de.dalsanex.buddy.data.ImportedFoodblogRecipe
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.SuMaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SuMaRepository()


    /** Fügt einen freien Eintrag (eigener Text) in den Kalender ein. */
    fun freienKalendereintragHinzufuegen(titel: String, epochDay: Long) {
        // Blank or whitespace-only titles are ignored without starting a coroutine.
        if (titel.isBlank()) return

        viewModelScope.launch {
            repository.freienKalendereintragHinzufuegen(
                titel = titel,
                epochDay = epochDay
            )
        }
    }

    /** Löscht einen freien Eintrag im Kalender. */
    fun freienKalendereintragLoeschen(eintragId: Long) {
        viewModelScope.launch {
            repository.freienKalendereintragLoeschen(eintragId)
        }
    }

    /** Speichert ein Kochbuch inklusive Titelbild. */
    fun kochbuchSpeichern(
        kochbuch: Kochbuch?,
        titel: String,
        autor: String,
        coverPfad: String,
        onSaved: (Long) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            kochbuchSpeichernSuspend(kochbuch, titel, autor, coverPfad, getApplication(), onSaved, onError)
        }
    }

    /** Löscht ein Kochbuch und entfernt danach die Dateien des Titelbilds. */
    fun kochbuchLoeschen(
        kochbuch: Kochbuch,
        onDeleted: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            // Cover files are deleted only after the database delete succeeds; on failure they
            // stay so the kept entry still has its image.
            runCatching { repository.kochbuchLoeschen(kochbuch.id) }
                .onSuccess {
                    deletePhotoFiles(kochbuch.coverPfad)
                    onDeleted()
                }
                .onFailure { onError(it.message ?: "Das Kochbuch konnte nicht gelöscht werden.") }
        }
    }

    /** Speichert einen Foodblog inklusive Bild. */
    fun foodblogSpeichern(
        foodblog: Foodblog?,
        name: String,
        url: String,
        beschreibung: String,
        bildPfad: String,
        onSaved: (Long) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            foodblogSpeichernSuspend(foodblog, name, url, beschreibung, bildPfad, getApplication(), onSaved, onError)
        }
    }

    /** Lädt die Website-Daten eines Foodblogs im IO-Dispatcher. */
    fun foodblogDatenLaden(
        url: String,
        onResult: (FoodblogWebsiteData?, String?) -> Unit
    ) {
        viewModelScope.launch {
            runCatching {
                // Loading runs on the IO dispatcher, and the callback runs afterwards in
                // viewModelScope, not on IO.
                withContext(Dispatchers.IO) {
                    ladeFoodblogDaten(getApplication(), url)
                }
            }
                .onSuccess { onResult(it, null) }
                .onFailure { onResult(null, it.message ?: "Die Daten des Foodblogs konnten nicht geladen werden.") }
        }
    }

    /** Lädt ein Rezept von der angegebenen Foodblog-URL im IO-Dispatcher. */
    fun foodblogRezeptLaden(
        url: String,
        onResult: (ImportedFoodblogRecipe?, String?) -> Unit
    ) {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    ladeFoodblogRezept(getApplication(), url)
                }
            }
                .onSuccess { onResult(it, null) }
                .onFailure { onResult(null, it.message ?: "Das Blogrezept konnte nicht geladen werden.") }
        }
    }

    /**
     * Keeps the upstream collection alive for 5 seconds after the last subscriber leaves, and
     * yields an empty list until the first emission.
     */
    private val foodblogs: StateFlow<List<Foodblog>> = repository.foodblogs.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList()
    )
    private val _foodblogPosts = MutableStateFlow<Map<Long, FoodblogPostsUiState>>(emptyMap())

    /**
     * Lädt Beiträge nur für Foodblogs, deren Beiträge noch fehlen
     * oder zu einer anderen URL geladen wurden.
     */
    fun foodblogBeitraegeLadenWennNoetig(foodblogs: List<Foodblog>) {
        val vorhandeneBeitraege = _foodblogPosts.value
        // A blog counts as missing when it has no entry yet (null never equals its URL) or when
        // its posts came from a different URL, so an edited URL triggers a reload.
        val fehlendeBlogs = foodblogs.filter { foodblog ->
            vorhandeneBeitraege[foodblog.id]?.sourceUrl != foodblog.url
        }
        // Nothing to load, so no request is started.
        if (fehlendeBlogs.isEmpty()) return

        foodblogBeitraegeLaden(fehlendeBlogs)
    }

    /**
     * Lädt die Beiträge aller übergebenen Foodblogs neu.
     */
    fun foodblogBeitraegeAktualisieren(foodblogs: List<Foodblog>) {
        // Reloads every given blog, even those whose posts are already loaded for the same URL.
        foodblogBeitraegeLaden(foodblogs)
    }

}
