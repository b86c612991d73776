package de.dalsanex.buddy.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FreierKalendereintrag
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.RezeptMitZutaten
import de.dalsanex.buddy.data.Rezeptplanung
import de.dalsanex.buddy.data.SuMaRepository
import de.dalsanex.buddy.data.Vormerkung
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each instance builds its own SuMaRepository from the application context, so the repository
 * lives as long as this ViewModel.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SuMaRepository(application)

    /**
     * The upstream stays collected for 5 s after the last subscriber leaves, so a quick
     * re-subscribe, such as after rotation, reuses it. Until the first emission, collectors see
     * the empty list.
     */
    val vormerkungen: StateFlow<List<Vormerkung>> = repository.vormerkungen.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )
    val rezepte: StateFlow<List<RezeptMitZutaten>> = repository.rezepte.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )
    val kochbuecher: StateFlow<List<Kochbuch>> = repository.kochbuecher.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )
    val foodblogs: StateFlow<List<Foodblog>> = repository.foodblogs.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )
    val kategorien: StateFlow<List<Kategorie>> = repository.kategorien.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )
    val rezeptplanungen: StateFlow<List<Rezeptplanung>> = repository.rezeptplanungen.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )
    val freieKalendereintraege: StateFlow<List<FreierKalendereintrag>> = repository.freieKalendereintraege.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )

    /**
     * onFinished receives null on success and an error text on failure.
     */
    fun datenExportieren(destination: Uri, onFinished: (String?) -> Unit) {
        viewModelScope.launch {
            val resultat = runCatching {
                val produkte = repository.produkteSnapshot()
                val kategorien = repository.kategorienSnapshot()
                val einkaufslisten = repository.einkaufslistenSnapshot()
                val einkaufspositionen = repository.einkaufspositionenSnapshot()
                val vormerkungen = repository.vormerkungenSnapshot()
                val kochbuecher = repository.kochbuecherSnapshot()
                val foodblogs = repository.foodblogsSnapshot()
                val rezepte = repository.rezepteSnapshot()
                val rezeptzutaten = repository.rezeptzutatenSnapshot()
                val rezeptplanungen = repository.rezeptplanungenSnapshot()
                val freieKalendereintraege = repository.freieKalendereintraegeSnapshot()
                withContext(Dispatchers.IO) {
                    // Arguments are positional: foodblogs goes last, unlike the read order above,
                    // so it must follow the parameter order of exportiereDaten.
                    exportiereDaten(destination, produkte, kategorien, einkaufslisten, einkaufspositionen, vormerkungen, kochbuecher, rezepte, rezeptzutaten, rezeptplanungen, freieKalendereintraege, foodblogs)
                }
            }
            // A failure whose exception has no message still yields the fixed German fallback
            // text, so null here always means success.
            onFinished(resultat.exceptionOrNull()?.message ?: if (resultat.isSuccess) null else "Der Export ist fehlgeschlagen.")
        }
    }

    fun datenImportieren(source: Uri, onFinished: (String?) -> Unit) {
        viewModelScope.launch {
            importiereDaten(source, onFinished)
        }
    }

    // Accepts inputs like "3,49 €"; negative or unparsable values give null.
    private fun parsePreis(value: String): BigDecimal? =
        value.trim()
            .replace("€", "")
            .replace(" ", "")
            .replace(',', '.')
            .toBigDecimalOrNull()
            ?.takeIf { it.signum() >= 0 }
            ?.setScale(2)

    /**
     * A duplicate barcode is recognised only by the SQLite error text for the unique index on
     * produkte.barcode. Any other error passes its own message through.
     */
    private fun saveErrorMessage(error: Throwable): String =
        if ((error.message ?: "").contains("UNIQUE constraint failed: produkte.barcode")) {
            "Dieser Barcode gehört bereits zu einem anderen Produkt."
        } else {
            error.message ?: "Das Produkt konnte nicht gespeichert werden."
        }
}
