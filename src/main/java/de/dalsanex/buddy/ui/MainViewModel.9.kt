package de.dalsanex.buddy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.dalsanex.buddy.data.Ladenpreis
import de.dalsanex.buddy.data.Mengeneinheit
import de.dalsanex.buddy.data.Produkt
import de.dalsanex.buddy.data.SuMaRepository
import de.dalsanex.buddy.data.Urteil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen actions run in viewModelScope, and callbacks fire only after the repository call returns.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SuMaRepository.get(application)

    fun preisHinzufuegen(produktId: Long, ladenName: String, preisText: String, onSaved: () -> Unit) {
        // A price that doesn't parse or a blank shop name returns quietly without calling onSaved.
        val betrag = parsePreis(preisText) ?: return
        if (ladenName.isBlank()) return
        viewModelScope.launch {
            repository.preisHinzufuegen(produktId = produktId, ladenName = ladenName, betrag = betrag)
            onSaved()
        }
    }

    fun produktSpeichern(
        produkt: Produkt,
        name: String,
        mengeWert: String,
        mengeneinheit: Mengeneinheit?,
        barcode: String?,
        fotoPfad: String,
        urteil: Urteil,
        notiz: String,
        kategorieName: String,
        onSaved: () -> Unit,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            // Blank input is stored as no category: "  " becomes null, " Obst " becomes "Obst".
            val gespeicherterKategoriename = kategorieName.trim().takeIf { it.isNotBlank() }
            runCatching {
                repository.produktSpeichern(
                    produkt = produkt,
                    name = name,
                    mengeWert = mengeWert,
                    einheit = mengeneinheit,
                    barcode = barcode,
                    fotoPfad = fotoPfad,
                    urteil = urteil,
                    notiz = notiz,
                    kategoriename = gespeicherterKategoriename,
                )
            }.onSuccess {
                // Remove the previous photo files once the product points to a new photo
                if (fotoPfad != produkt.fotoPfad) {
                    // Runs only after a successful save, so a failed save never loses the photo
                    // the row still points to.
                    deletePhotoFiles(produkt.fotoPfad, originalPhotoPath(fotoPfad))
                }
                onSaved()
            }.onFailure { error ->
                onError(saveErrorMessage(error))
            }
        }
    }

    fun produktLoeschen(produkt: Produkt, onDeleted: () -> Unit) {
        viewModelScope.launch {
            // Files are deleted only after the row is gone, so an exception here keeps the photo
            // and skips onDeleted.
            repository.produktLoeschen(produkt)
            deletePhotoFiles(produkt.fotoPfad)
            onDeleted()
        }
    }

    fun ladenpreisUmbenennen(ladenpreis: Ladenpreis, ladenName: String, onSaved: () -> Unit, onError: (String) -> Unit) {
        if (ladenName.isBlank()) return
        viewModelScope.launch {
            // A duplicate shop name for the same product gets its own message; other errors show
            // their own text.
            runCatching { repository.ladenpreisUmbenennen(ladenpreis, ladenName) }
                .onSuccess { onSaved() }
                .onFailure { error ->
                    onError(
                        when {
                            (error.message ?: "").contains("UNIQUE constraint failed: ladenpreise.produktId, ladenpreise.ladenName") ->
                                "Für dieses Produkt ist bereits ein Laden mit diesem Namen vorhanden."
                            else -> error.message ?: "Der Ladenname konnte nicht gespeichert werden."
                        },
                    )
                }
        }
    }

    fun ladenpreisLoeschen(ladenpreis: Ladenpreis, onDeleted: () -> Unit) {
        viewModelScope.launch {
            repository.ladenpreisLoeschen(ladenpreis)
            onDeleted()
        }
    }

    fun alleDatenLoeschen(onDeleted: () -> Unit) {
        viewModelScope.launch {
            repository.alleDatenLoeschen()
            // File cleanup runs on the IO dispatcher after the database clear, and onDeleted waits
            // for both.
            withContext(Dispatchers.IO) { alleDatenLoeschenImHintergrund() }
            onDeleted()
        }
    }

}
