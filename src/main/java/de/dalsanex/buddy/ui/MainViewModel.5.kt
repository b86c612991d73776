package de.dalsanex.buddy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.dalsanex.buddy.data.Produkt
import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.RezeptQuelle
import de.dalsanex.buddy.data.Rezeptzutat
import de.dalsanex.buddy.data.SuMaRepository
import de.dalsanex.buddy.data.Urteil
import de.dalsanex.buddy.data.normalizeFoodblogUrl
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SuMaRepository(application)

    fun vormerkungAktualisieren(id: Long, menge: String, bezeichnung: String) {
        // A blank name is silently ignored, so nothing is updated and no error is reported.
        if (bezeichnung.isBlank()) return
        viewModelScope.launch {
            repository.vormerkungAktualisieren(id, menge, bezeichnung)
        }
    }

    fun vormerkungLoeschen(id: Long) {
        viewModelScope.launch {
            repository.vormerkungLoeschen(id)
        }
    }

    fun vormerkungHinzufuegen(menge: String, bezeichnung: String, onSaved: () -> Unit = {}) {
        // A blank name returns without saving and without calling onSaved.
        if (bezeichnung.isBlank()) return
        viewModelScope.launch {
            repository.vormerkungHinzufuegen(menge, bezeichnung)
            onSaved()
        }
    }

    fun verknuepftesProduktZurEinkaufslisteHinzufuegen(produkt: Produkt, onFinished: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ergebnis = repository.verknuepftesProduktZurEinkaufslisteHinzufuegen(produkt)
            // Only the success flag reaches the caller, so any failure cause is dropped here.
            onFinished(ergebnis.isSuccess)
        }
    }

    fun verknuepftesProduktVormerken(produkt: Produkt, onFinished: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ergebnis = repository.verknuepftesProduktVormerken(produkt)
            onFinished(ergebnis.isSuccess)
        }
    }

    fun rezeptSpeichern(
        rezept: Rezept?,
        name: String,
        personenText: String,
        fotoPfad: String,
        zubereitung: String,
        urteil: Urteil?,
        quelle: RezeptQuelle,
        kochbuchId: Long?,
        buchSeite: String,
        foodblogId: Long?,
        originalUrl: String,
        rezeptMengeText: String,
        rezeptMengeEinheit: String,
        notiz: String,
        zutaten: List<Pair<String, String>>,
        onSaved: (Long) -> Unit,
        onError: (String) -> Unit
    ) {
        val personen = personenText.trim().toIntOrNull()
        if (name.isBlank()) {
            onError("Bitte gib einen Rezeptnamen ein.")
            return
        }
        // Foodblog recipes may leave the number empty; every other source needs a positive count.
        if (quelle != RezeptQuelle.FOODBLOG && (personen == null || personen <= 0)) {
            onError("Bitte gib eine gültige Personenzahl ein.")
            return
        }
        if (quelle == RezeptQuelle.FOODBLOG && personen != null && personen <= 0) {
            onError("Bitte gib eine gültige Rezeptmenge ein.")
            return
        }
        // Rows whose quantity (second) is blank are dropped before the at-least-one check.
        val gefilterteZutaten = zutaten.filter { it.second.isNotBlank() }
        if (gefilterteZutaten.isEmpty()) {
            onError("Bitte füge mindestens eine Zutat hinzu.")
            return
        }
        if (quelle == RezeptQuelle.KOCHBUCH && kochbuchId == null) {
            onError("Bitte wähle ein Kochbuch aus.")
            return
        }
        val normalisierteOriginalUrl = if (quelle == RezeptQuelle.FOODBLOG) {
            // The return inside getOrElse leaves rezeptSpeichern itself, so nothing is saved after
            // an invalid URL.
            runCatching { normalizeFoodblogUrl(originalUrl) }
                .getOrElse {
                    onError(it.message ?: "Bitte gib eine gültige Original-URL ein.")
                    return
                }
        } else {
            ""
        }

        // An existing recipe is copied, so its id and any fields not set below are kept.
        val basisRezept = rezept ?: Rezept(name = name, basisPortionen = personen ?: 1)
        // A foodblog recipe without a number is stored with 1 portion.
        val basisPortionen = personen ?: 1
        val rezeptMengeEinheitNormalisiert = rezeptMengeEinheit.trim()
        // For example, 4 and "Stück" give "4 Stück", 4 with a blank unit gives "4", and no number
        // falls back to the trimmed free text.
        val rezeptMenge = when {
            quelle != RezeptQuelle.FOODBLOG -> ""
            personen != null -> listOf(personen.toString(), rezeptMengeEinheitNormalisiert)
                .filter { it.isNotBlank() }
                .joinToString(" ")
            else -> rezeptMengeText.trim()
        }
        // Fields that belong to other sources are cleared, so switching the source leaves no stale
        // values.
        val gespeichertesRezept = basisRezept.copy(
            name = name.trim(),
            basisPortionen = basisPortionen,
            fotoPfad = fotoPfad,
            zubereitung = if (quelle == RezeptQuelle.FOODBLOG) "" else zubereitung.trim(),
            bewertung = urteil,
            quelle = quelle,
            kochbuchId = if (quelle == RezeptQuelle.KOCHBUCH) kochbuchId else null,
            buchSeite = if (quelle == RezeptQuelle.KOCHBUCH) buchSeite.trim() else "",
            notiz = if (quelle == RezeptQuelle.EIGENES_REZEPT) "" else notiz.trim(),
            foodblogId = if (quelle == RezeptQuelle.FOODBLOG) foodblogId else null,
            originalUrl = normalisierteOriginalUrl,
            rezeptMenge = rezeptMenge,
            rezeptMengePersonen = if (quelle == RezeptQuelle.FOODBLOG) personen else null,
            rezeptMengeEinheit = if (quelle == RezeptQuelle.FOODBLOG) rezeptMengeEinheitNormalisiert else ""
        )
        // The order is the index after filtering, so dropped rows leave no gaps, for example 0, 1,
        // 2.
        val zutatenMitFinanzen = gefilterteZutaten.mapIndexed { index, (produktname, menge) ->
            Rezeptzutat(
                rezeptId = gespeichertesRezept.id,
                produktname = produktname,
                menge = menge,
                reihenfolge = index
            )
        }
        // Validation errors are reported before this point; only the save itself runs
        // asynchronously.
        viewModelScope.launch {
            val ergebnis = runCatching {
                repository.rezeptSpeichern(gespeichertesRezept, zutatenMitFinanzen)
            }
            ergebnis.onSuccess { rezeptId ->
                // A replaced photo of an existing recipe is removed, keeping the new photo's original file
                if (rezept != null && fotoPfad != rezept.fotoPfad) {
                    val originalPfadZumLoeschen = originalPhotoPath(fotoPfad)
                    deletePhotoFiles(rezept.fotoPfad, originalPfadZumLoeschen)
                }
                onSaved(rezeptId)
            }.onFailure { throwable ->
                onError(throwable.message ?: "Das Rezept konnte nicht gespeichert werden.")
            }
        }
    }

}
