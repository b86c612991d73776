/*
 * Connects the app's screens to the repository, the account object, the food blog feed loader and
 * the photo files. Repository flows become StateFlows through stateIn. Every action method checks
 * its inputs synchronously, then launches a coroutine in viewModelScope and reports back through
 * callbacks rather than return values, so the caller never waits. Many actions hand the real work
 * to package-level helpers that receive this view model or its repository. Food blog posts live in
 * a separately updated map keyed by blog id, guarded by request ids and by checks on feedUrl and
 * nextPage. Photo files are removed only after the matching repository call has returned.
 */
package de.dalsanex.buddy.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.dalsanex.buddy.SuMaBuddyApplication
import de.dalsanex.buddy.data.AccountState
import de.dalsanex.buddy.data.AuswahlImportErgebnis
import de.dalsanex.buddy.data.EinkaufslisteMitPositionen
import de.dalsanex.buddy.data.EinkaufslistenImportPosition
import de.dalsanex.buddy.data.EinkaufspositionsZusammenfassung
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FoodblogLatestPostsLoader
import de.dalsanex.buddy.data.FoodblogWebsiteData
import de.dalsanex.buddy.data.FreierKalendereintrag
import de.dalsanex.buddy.data.ImportedFoodblogRecipe
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.Ladenpreis
import de.dalsanex.buddy.data.Mengeneinheit
import de.dalsanex.buddy.data.OpenFactsClient
import de.dalsanex.buddy.data.Produkt
import de.dalsanex.buddy.data.ProduktMitPreisen
import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.RezeptEinkaufsuebernahme
import de.dalsanex.buddy.data.RezeptMitZutaten
import de.dalsanex.buddy.data.RezeptQuelle
import de.dalsanex.buddy.data.RezeptplanEinkaufsuebernahmeErgebnis
import de.dalsanex.buddy.data.Rezeptplanung
import de.dalsanex.buddy.data.Rezeptzutat
import de.dalsanex.buddy.data.SuMaRepository
import de.dalsanex.buddy.data.Urteil
import de.dalsanex.buddy.data.Vormerkung
import de.dalsanex.buddy.data.normalizeFoodblogUrl
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import de.dalsanex.buddy.ui.alleDatenLoeschen as alleDatenLoeschenImHintergrund
import de.dalsanex.buddy.ui.datenImportierenStep as importiereDaten
import de.dalsanex.buddy.ui.exportAllData as exportiereDaten
import de.dalsanex.buddy.ui.foodblogDatenLaden as ladeFoodblogDaten
import de.dalsanex.buddy.ui.foodblogRezeptLaden as ladeFoodblogRezept
import de.dalsanex.buddy.ui.foodblogSpeichern as foodblogSpeichernSuspend
import de.dalsanex.buddy.ui.kochbuchSpeichern as kochbuchSpeichernSuspend
import de.dalsanex.buddy.ui.neuesProdukt as neuesProduktCoroutine
import de.dalsanex.buddy.ui.produktdatenSuchen as produktdatenSuchenCoroutine


/**
 * Cap on the food blog posts kept per blog.
 */
internal const val MAX_FOODBLOG_POSTS = 40


// Holds the shared state flows that the screens observe and the account
// actions (sign in, sign out, session check, guest access and family
// invitations) that run in the view model scope.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException while the view model is being created if the running
     * Application is not a SuMaBuddyApplication, so the manifest has to name that class.
     */
    internal val app = application as SuMaBuddyApplication
    /**
     * Shared with the package-level helpers that receive or extend this view model, which is why
     * repository, openFactsClient and the food blog maps are internal rather than private.
     */
    internal val repository: SuMaRepository = app.repository
    internal val openFactsClient: OpenFactsClient = app.openFactsClient
    /**
     * Passed straight through from the account object instead of being wrapped with stateIn like
     * the flows below, so it is not tied to the sharing policy of viewModelScope.
     */
    val accountState: StateFlow<AccountState> = app.account.state

    init {
        // Runs once per view model instance and does not block construction; until restore
        // finishes, accountState shows whatever the account object held before.
        viewModelScope.launch { app.account.restore() }
    }

    /**
     * WhileSubscribed(5_000) keeps the upstream query running for five seconds after the last
     * collector leaves, so a screen rotation resubscribes to the same shared flow instead of
     * restarting it. After that the query stops, but the last value stays cached. Every repository
     * flow below uses the same policy. Until the product flow emits through CatalogUiStateFlow,
     * collectors see CatalogUiState.Loading.
     */
    val catalogUiState: StateFlow<CatalogUiState> =
        CatalogUiStateFlow(repository.produkte())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), CatalogUiState.Loading)

    /**
     * Starts as null, the same value the nullable repository flow can deliver itself, so before
     * the first emission "still loading" and a null list look alike to a screen.
     */
    val aktuelleEinkaufsliste: StateFlow<EinkaufslisteMitPositionen?> =
        repository.aktuelleEinkaufsliste()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The empty-list start value is shown until the first query result arrives, and the lists
     * below follow the same rule, so an empty list on screen can also mean not loaded yet.
     */
    val abgeschlosseneEinkaufslisten: StateFlow<List<EinkaufslisteMitPositionen>> =
        repository.abgeschlosseneEinkaufslisten()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val vormerkungen: StateFlow<List<Vormerkung>> =
        repository.vormerkungen()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val rezepte: StateFlow<List<RezeptMitZutaten>> =
        repository.rezepte()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val kochbuecher: StateFlow<List<Kochbuch>> =
        repository.kochbuecher()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val foodblogs: StateFlow<List<Foodblog>> =
        repository.foodblogs()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val kategorien: StateFlow<List<Kategorie>> =
        repository.kategorien()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Holds, per blog id, the UI state of its fetched posts. Unlike the repository-backed flows,
     * it is written directly. This class does so only through update, which re-reads the current
     * map, so changes to other blogs made in between are kept.
     */
    internal val _foodblogPosts = MutableStateFlow<Map<Long, FoodblogPostsUiState>>(emptyMap())
    val foodblogPosts: StateFlow<Map<Long, FoodblogPostsUiState>> = _foodblogPosts
    /**
     * Holds the newest request id per blog id. Each load overwrites it, so an older id that no
     * longer matches this entry marks an outdated result.
     */
    internal val foodblogPostsRequestIds = mutableMapOf<Long, Long>()
    /**
     * A single counter for all blogs that is only ever incremented, so no two requests in this
     * view model share an id, even across different blogs.
     */
    private var foodblogPostsRequestId = 0L

    val rezeptplanungen: StateFlow<List<Rezeptplanung>> =
        repository.rezeptplanungen()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val freieKalendereintraege: StateFlow<List<FreierKalendereintrag>> =
        repository.freieKalendereintraege()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Stays false until the repository answers, so consumers see "no shopping data" before the
     * first emission.
     */
    val hasShoppingData: StateFlow<Boolean> =
        repository.hasShoppingData()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Each account call is launched and forgotten: nothing is returned or called back, so screens
     * have to observe accountState for changes.
     */
    fun signIn(email: String, password: String) { viewModelScope.launch { app.account.signIn(email, password) } }
    fun signOut() { viewModelScope.launch { app.account.signOut() } }
    fun checkAccountSession() { viewModelScope.launch { app.account.checkSession() } }
    fun testGuestAccess() { viewModelScope.launch { app.account.testGuestAccess() } }
    fun refreshFamily() { viewModelScope.launch { app.account.refreshFamily() } }
    fun createFamilyInvitation() { viewModelScope.launch { app.account.createFamilyInvitation() } }
    fun invitationShared() { viewModelScope.launch { app.account.invitationShared() } }
    fun acceptFamilyInvitation(token: String) { viewModelScope.launch { app.account.acceptFamilyInvitation(token) } }

    fun einkaufspositionHinzufuegen(
        menge: String,
        bezeichnung: String,
        onSaved: () -> Unit,
    ) {
        // A blank bezeichnung such as "  " ends the call without calling onSaved, so the caller
        // gets no signal at all. menge is not checked and may be empty.
        if (bezeichnung.isBlank()) {
            return
        }

        viewModelScope.launch {
            repository.einkaufspositionHinzufuegen(
                menge = menge,
                bezeichnung = bezeichnung,
            )
            // Runs only after the insert has returned and, like every callback invoked directly in
            // this class, on the main thread, because viewModelScope dispatches on
            // Dispatchers.Main.immediate. If the repository call throws, onSaved is skipped.
            onSaved()
        }
    }

    fun einkaufspositionenImportieren(
        positionen: List<EinkaufslistenImportPosition>,
        onResult: (Int?, String?) -> Unit,
    ) {
        viewModelScope.launch {
            // Exactly one argument of onResult is non-null: the imported count on success, or on
            // failure the exception message, or a fixed German fallback when the message is null.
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
            // The named argument model selects the package-level auswahldatenImportieren, not this
            // member, so the call delegates with this view model instead of recursing. That helper
            // decides when onResult is called.
            auswahldatenImportieren(
                model = this@MainViewModel,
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
        // A blank bezeichnung is ignored silently. There is no callback on either path, so the
        // caller cannot tell whether the update ran.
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
        // The ids go to the repository unchecked, including an empty list, and nothing reports
        // completion.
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
            // Only failure is reported; on success no callback runs at all.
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

    fun vormerkungenUebernehmen(ids: List<Long>) {
        // Fire-and-forget: neither success nor failure reaches the caller.
        viewModelScope.launch { repository.vormerkungenUebernehmen(ids) }
    }

    fun einkaufspositionenZusammenfassungenSpeichern(
        zusammenfassungen: List<EinkaufspositionsZusammenfassung>,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            // onSuccess and onError are exclusive, and one of them runs once the whole list has
            // been handed to a single repository call.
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
        // Only the new name must be non-blank; the grouped entry's menge may be empty.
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
            // onFinished waits for einkaufBeenden to return; if that call throws, onFinished never
            // runs.
            onFinished()
        }
    }

    fun vormerkungAktualisieren(id: Long, menge: String, bezeichnung: String) {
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

    /**
     * onSaved defaults to a no-op, so callers that need no completion signal can omit it. A blank
     * bezeichnung returns before launching and skips it.
     */
    fun vormerkungHinzufuegen(menge: String, bezeichnung: String, onSaved: () -> Unit = {}) {
        if (bezeichnung.isBlank()) return
        viewModelScope.launch {
            repository.vormerkungHinzufuegen(menge, bezeichnung)
            onSaved()
        }
    }

    fun verknuepftesProduktZurEinkaufslisteHinzufuegen(produkt: Produkt, onFinished: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Resolves to the package-level function that takes the repository, not to this
            // two-argument member, so it delegates rather than recursing. The Boolean passed to
            // onFinished comes from that helper.
            verknuepftesProduktZurEinkaufslisteHinzufuegen(repository, produkt, onFinished)
        }
    }

    fun verknuepftesProduktVormerken(produkt: Produkt, onFinished: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Uses the same delegation as above. The three-argument call reaches the package-level
            // helper, which reports success through onFinished.
            verknuepftesProduktVormerken(repository, produkt, onFinished)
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
        // The text is parsed after trimming: " 4 " gives 4, while "4,5" or "vier" give null. For a
        // FOODBLOG recipe the same number serves as the recipe quantity; for every other source it
        // is the person count.
        val personen = personenText.trim().toIntOrNull()
        if (name.isBlank()) {
            onError("Bitte gib einen Rezeptnamen ein.")
            return
        }
        // The checks run in this order and stop at the first failure, each reporting one German
        // message through onError. For a non-FOODBLOG source, personen must be a positive integer,
        // so "" or "0" fails here. A FOODBLOG recipe may leave it empty and is rejected in the
        // next check only for a number below 1.
        if (quelle != RezeptQuelle.FOODBLOG && (personen == null || personen <= 0)) {
            onError("Bitte gib eine gültige Personenzahl ein.")
            return
        }
        if (quelle == RezeptQuelle.FOODBLOG && personen != null && personen <= 0) {
            onError("Bitte gib eine gültige Rezeptmenge ein.")
            return
        }
        // Pairs are kept only when their second element, which becomes the ingredient's menge
        // below, is non-blank, and at least one must remain.
        val gefilterteZutaten = zutaten.filter { it.second.isNotBlank() }
        if (gefilterteZutaten.isEmpty()) {
            onError("Bitte füge mindestens eine Zutat hinzu.")
            return
        }
        // A KOCHBUCH recipe needs a cookbook; for other sources kochbuchId is discarded further
        // down anyway.
        if (quelle == RezeptQuelle.KOCHBUCH && kochbuchId == null) {
            onError("Bitte wähle ein Kochbuch aus.")
            return
        }
        val normalisierteOriginalUrl = if (quelle == RezeptQuelle.FOODBLOG) {
            // Only FOODBLOG recipes store a URL. If normalizeFoodblogUrl throws, its message goes
            // to onError, and the return inside the inline getOrElse leaves rezeptSpeichern itself
            // before anything is launched. Other sources store an empty URL.
            runCatching { normalizeFoodblogUrl(originalUrl) }
                .getOrElse {
                    onError(it.message ?: "Bitte gib eine gültige Original-URL ein.")
                    return
                }
        } else {
            ""
        }

        // An edited recipe is copied, so its id and all fields not set below survive. A new one
        // starts from a Rezept built here, with 1 person when the FOODBLOG quantity was left
        // empty.
        val basisRezept = rezept ?: Rezept(name = name, personen = personen ?: 1)
        val basisPortionen = personen ?: 1
        val rezeptMengeEinheitNormalisiert = rezeptMengeEinheit.trim()
        // Builds the text form of the FOODBLOG quantity: personen 4 with unit " Stück " gives "4
        // Stück", and personen 4 with a blank unit gives "4". Without a number, the trimmed free
        // text rezeptMengeText is kept. Other sources store "".
        val rezeptMenge = when {
            quelle != RezeptQuelle.FOODBLOG -> ""
            personen != null -> listOf(personen.toString(), rezeptMengeEinheitNormalisiert)
                .filter { it.isNotBlank() }
                .joinToString(" ")
            else -> rezeptMengeText.trim()
        }
        // Fields belonging to another source are reset, so switching the source clears stale data.
        // zubereitung is kept only for non-FOODBLOG sources, kochbuchId and buchSeite only for
        // KOCHBUCH, and foodblogId, rezeptMengeWert and the unit only for FOODBLOG. notiz is kept
        // for every source except EIGENES_REZEPT.
        val gespeichertesRezept = basisRezept.copy(
            name = name.trim(),
            personen = basisPortionen,
            fotoPfad = fotoPfad,
            zubereitung = if (quelle == RezeptQuelle.FOODBLOG) "" else zubereitung.trim(),
            urteil = urteil,
            quelle = quelle,
            kochbuchId = if (quelle == RezeptQuelle.KOCHBUCH) kochbuchId else null,
            buchSeite = if (quelle == RezeptQuelle.KOCHBUCH) buchSeite.trim() else "",
            notiz = if (quelle == RezeptQuelle.EIGENES_REZEPT) "" else notiz.trim(),
            foodblogId = if (quelle == RezeptQuelle.FOODBLOG) foodblogId else null,
            originalUrl = normalisierteOriginalUrl,
            rezeptMengeText = rezeptMenge,
            rezeptMengeWert = if (quelle == RezeptQuelle.FOODBLOG) personen else null,
            rezeptMengeEinheit = if (quelle == RezeptQuelle.FOODBLOG) rezeptMengeEinheitNormalisiert else ""
        )
        // reihenfolge is the index within the filtered list, so dropped pairs leave no gaps: if
        // the input pairs 0, 2 and 3 are kept, they get 0, 1 and 2. rezeptId is the id of the copy
        // before saving, while onSaved receives the id returned by the repository.
        val rezeptzutaten = gefilterteZutaten.mapIndexed { index, (produktname, menge) ->
            Rezeptzutat(
                rezeptId = gespeichertesRezept.id,
                bezeichnung = produktname,
                menge = menge,
                reihenfolge = index
            )
        }
        viewModelScope.launch {
            val ergebnis = runCatching {
                repository.rezeptSpeichern(gespeichertesRezept, rezeptzutaten)
            }
            ergebnis.onSuccess { rezeptId ->
                // A replaced photo of an existing recipe is removed, keeping the new photo's original file
                if (rezept != null && fotoPfad != rezept.fotoPfad) {
                    // Example: the old photo a.jpg has a sidecar naming orig.jpg, and the new crop
                    // b.jpg was cut from the same orig.jpg. Passing originalPhotoPath(b.jpg) as
                    // the kept path deletes a.jpg and its sidecar but leaves orig.jpg for b.jpg.
                    val originalPfadZumLoeschen = originalPhotoPath(fotoPfad)
                    deletePhotoFiles(rezept.fotoPfad, originalPfadZumLoeschen)
                }
                // onSaved runs only after the photo cleanup has finished.
                onSaved(rezeptId)
            }.onFailure { throwable ->
                onError(throwable.message ?: "Das Rezept konnte nicht gespeichert werden.")
            }
        }
    }

    fun rezeptLoeschen(rezept: Rezept, onDeleted: () -> Unit) {
        viewModelScope.launch {
            // The photo files are deleted only after the repository delete returns; if it throws,
            // the files stay and onDeleted is not called.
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
            // Exactly one of onSaved and onError runs, after the repository call settles.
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
            // Reports how many recipes the repository planned, which may be fewer than
            // rezeptIds.size.
            rezeptplanungenHinzufuegen(repository, rezeptIds, onFinished)
        }
    }

    fun rezeptplanungPersonenAktualisieren(planungId: Long, personen: Int) {
        // A person count below 1 is ignored without any feedback.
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



    /** Fügt einen freien Eintrag (eigener Text) in den Kalender ein. */
    fun freienKalendereintragHinzufuegen(titel: String, epochDay: Long) {
        // A blank title is ignored, and nothing is inserted.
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
            // Validation, saving and both callbacks are handled by the package-level helper; this
            // method only supplies the coroutine.
            kochbuchSpeichernSuspend(kochbuch, titel, autor, coverPfad, onSaved, onError)
        }
    }

    /** Löscht ein Kochbuch und entfernt danach die Dateien des Titelbilds. */
    fun kochbuchLoeschen(
        kochbuch: Kochbuch,
        onDeleted: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            runCatching { repository.kochbuchLoeschen(kochbuch.id) }
                .onSuccess {
                    // Cover files are removed only after the cookbook delete succeeded, so a
                    // failed delete leaves the cover on disk and calls onError instead.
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
            // Delegates entirely. The helper gets this view model explicitly and decides which
            // callback runs.
            foodblogSpeichernSuspend(foodblog, name, url, beschreibung, bildPfad, this@MainViewModel, onSaved, onError)
        }
    }

    /** Lädt die Website-Daten eines Foodblogs im IO-Dispatcher. */
    fun foodblogDatenLaden(
        url: String,
        onResult: (FoodblogWebsiteData?, String?) -> Unit
    ) {
        viewModelScope.launch {
            runCatching {
                // The helper runs on Dispatchers.IO, off the main thread. Because runCatching
                // wraps the withContext call, failures come back on the main thread as a message
                // in onResult, and exactly one of its two arguments is non-null.
                withContext(Dispatchers.IO) {
                    ladeFoodblogDaten(this@MainViewModel, url)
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
                // Follows the same pattern for a single recipe: the helper runs on IO, and
                // onResult gets either the imported recipe or a message.
                withContext(Dispatchers.IO) {
                    ladeFoodblogRezept(this@MainViewModel, url)
                }
            }
                .onSuccess { onResult(it, null) }
                .onFailure { onResult(null, it.message ?: "Das Blogrezept konnte nicht geladen werden.") }
        }
    }


    /**
     * Lädt Beiträge nur für Foodblogs, deren Beiträge noch fehlen
     * oder zu einer anderen URL geladen wurden.
     */
    fun foodblogBeitraegeLadenWennNoetig(foodblogs: List<Foodblog>) {
        val vorhandeneBeitraege = _foodblogPosts.value
        // A blog counts as missing when it has no entry yet or its entry was loaded for another
        // URL. Example: if blog 7 changed from URL A to URL B, its entry still has sourceUrl A, so
        // it is reloaded. A blog whose load is still running is skipped, because
        // foodblogBeitraegeLaden stores the new sourceUrl before launching.
        val fehlendeBlogs = foodblogs.filter { foodblog ->
            vorhandeneBeitraege[foodblog.id]?.sourceUrl != foodblog.url
        }
        // When all blogs are current, nothing is launched and no request id is used up.
        if (fehlendeBlogs.isEmpty()) return

        foodblogBeitraegeLaden(fehlendeBlogs)
    }

    /**
     * Lädt die Beiträge aller übergebenen Foodblogs neu.
     */
    fun foodblogBeitraegeAktualisieren(foodblogs: List<Foodblog>) {
        // Reloads unconditionally, even blogs whose posts are present or still loading; the newer
        // request id then outdates any running load for them.
        foodblogBeitraegeLaden(foodblogs)
    }

    private fun foodblogBeitraegeLaden(feeds: List<Foodblog>) {
        // An empty list consumes no request id.
        if (feeds.isEmpty()) return
        // Every load gets a fresh request id so that results of outdated requests can be ignored.
        val requestIds = mutableMapOf<Long, Long>()
        feeds.forEach { feed ->
            foodblogPostsRequestId += 1
            // Each feed takes its own id from the shared counter: with the counter at 5 and three
            // feeds, they get 6, 7 and 8. The class-wide map and the local snapshot receive the
            // same ids, and the snapshot travels with this launch.
            val nextRequestId = foodblogPostsRequestId
            foodblogPostsRequestIds[feed.id] = nextRequestId
            requestIds[feed.id] = nextRequestId
        }
        // Marks every feed as loading before the coroutine starts, so screens show progress at
        // once and repeated calls to foodblogBeitraegeLadenWennNoetig see the new sourceUrl.
        // Posts, feedUrl, nextPage and hasMore carry over only if the entry was for the same URL.
        // Otherwise the blog starts empty with nextPage 2 and hasMore false, which keeps
        // weitereFoodblogBeitraegeLaden idle until those fields change.
        _foodblogPosts.update { current ->
            current + feeds.associate { feed ->
                val oldState = current[feed.id].takeIf { it?.sourceUrl == feed.url }
                feed.id to FoodblogPostsUiState(
                    isLoading = true,
                    posts = oldState?.posts.orEmpty(),
                    sourceUrl = feed.url,
                    feedUrl = oldState?.feedUrl,
                    nextPage = oldState?.nextPage ?: 2,
                    hasMore = oldState?.hasMore ?: false
                )
            }
        }
        viewModelScope.launch {
            // The three-argument call resolves to the package-level loader, not to this private
            // member, and hands it the request ids taken above.
            foodblogBeitraegeLaden(feeds, requestIds, this@MainViewModel)
        }
    }

    fun weitereFoodblogBeitraegeLaden(foodblogId: Long) {
        // Returns without doing anything if the blog has no entry, no known feed URL, a load
        // already running or no further pages. feedUrl and pageNumber are captured here so the
        // result can be checked against them later.
        val currentState = _foodblogPosts.value[foodblogId] ?: return
        val feedUrl = currentState.feedUrl ?: return
        val pageNumber = currentState.nextPage
        if (currentState.isLoading || currentState.isLoadingMore || !currentState.hasMore) return
        // The entry is re-read inside update, and if it has disappeared in the meantime the map
        // stays unchanged. Clearing loadMoreError hides a previous failure while the retry runs.
        _foodblogPosts.update { current ->
            val state = current[foodblogId] ?: return@update current
            current + (foodblogId to state.copy(isLoadingMore = true, loadMoreError = null))
        }
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // Fetches page pageNumber of the feed on Dispatchers.IO; exceptions are
                    // captured by runCatching and handled in the update below.
                    FoodblogLatestPostsLoader.loadFeedPage(feedUrl, pageNumber)
                }
            }
            _foodblogPosts.update { current ->
                val state = current[foodblogId] ?: return@update current
                // The result is dropped when the entry meanwhile points to another feed, has moved
                // to another page or is no longer loading more, for instance because another
                // request already advanced nextPage.
                if (state.feedUrl != feedUrl || state.nextPage != pageNumber || !state.isLoadingMore) return@update current
                current + (
                    foodblogId to result.fold(
                        onSuccess = { posts ->
                            // Posts whose URL is already shown are skipped.
                            val existingLinks = state.posts.mapTo(mutableSetOf()) { post ->
                                post.url.trimEnd('/').lowercase()
                            }
                            val newPosts = posts.filter { post ->
                                existingLinks.add(post.url.trimEnd('/').lowercase())
                            }
                            val mergedPosts = (state.posts + newPosts).take(MAX_FOODBLOG_POSTS)
                            state.copy(
                                isLoadingMore = false,
                                posts = mergedPosts,
                                nextPage = pageNumber + 1,
                                hasMore = newPosts.isNotEmpty() && mergedPosts.size < MAX_FOODBLOG_POSTS,
                                loadMoreError = null
                            )
                        },
                        onFailure = { exception ->
                            state.copy(
                                isLoadingMore = false,
                                loadMoreError = exception.message ?: "Weitere Beiträge konnten nicht geladen werden."
                            )
                        }
                    )
                )
            }
        }
    }

    fun foodblogLoeschen(
        foodblog: Foodblog,
        onDeleted: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            val result = runCatching {
                repository.foodblogLoeschen(foodblog.id)
            }
            // Image files are deleted only after a successful delete. A failure skips them and
            // calls onError instead, so exactly one callback runs.
            if (result.isSuccess) {
                deletePhotoFiles(foodblog.bildPfad)
                onDeleted()
            }
            result.exceptionOrNull()?.let { exception ->
                onError(exception.message ?: "Der Foodblog konnte nicht gelöscht werden.")
            }
        }
    }

    fun rezeptZurEinkaufslisteHinzufuegen(
        rezept: Rezept,
        zutaten: List<Rezeptzutat>,
        onFinished: (hinzugefuegteEintraege: Int) -> Unit,
        onError: (String) -> Unit
    ) {
        // An empty selection is rejected before any coroutine starts.
        if (zutaten.isEmpty()) {
            onError("Bitte wähle mindestens eine Zutat aus.")
            return
        }
        viewModelScope.launch {
            // Resolves to the package-level helper that takes the repository; that helper decides
            // which count onFinished receives.
            rezeptZurEinkaufslisteHinzufuegen(repository, rezept, zutaten, onFinished, onError)
        }
    }

    fun rezeptplanZurEinkaufslisteHinzufuegen(
        uebernahmen: List<RezeptEinkaufsuebernahme>,
        vormerkungIds: List<Long>,
        onFinished: (RezeptplanEinkaufsuebernahmeErgebnis) -> Unit,
        onError: (String) -> Unit
    ) {
        // Rejects the call only if no selected recipe has a single ingredient with a non-blank
        // bezeichnung; one named ingredient in any recipe is enough to continue. vormerkungIds are
        // not checked here.
        if (uebernahmen.none { auswahl -> auswahl.zutaten.any { it.bezeichnung.isNotBlank() } }) {
            onError("Die geplanten Rezepte enthalten keine Zutaten.")
            return
        }
        viewModelScope.launch {
            rezeptplanZurEinkaufslisteHinzufuegen(repository, uebernahmen, vormerkungIds, onFinished, onError)
        }
    }

    fun abgeschlosseneEinkaufslistenLoeschen(ids: List<Long>, onDeleted: (Int) -> Unit) {
        // With no ids, onDeleted(0) runs immediately and synchronously, without a coroutine or a
        // repository call.
        if (ids.isEmpty()) {
            onDeleted(0)
            return
        }
        viewModelScope.launch {
            // The helper receives this view model rather than just the repository and reports the
            // number deleted.
            abgeschlosseneEinkaufslistenLoeschen(this@MainViewModel, ids, onDeleted)
        }
    }

    fun neuesProdukt(
        name: String,
        mengeWert: String,
        mengeneinheit: Mengeneinheit?,
        barcode: String?,
        fotoPfad: String,
        urteil: Urteil,
        notiz: String,
        kategorieName: String,
        ladenName: String,
        preisText: String,
        onSaved: (Long) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            // Parsing, validation and saving all happen in the extension helper; this method only
            // launches it.
            neuesProduktCoroutine(name, mengeWert, mengeneinheit, barcode, fotoPfad, urteil, notiz, kategorieName, ladenName, preisText, onSaved, onError)
        }
    }

    fun produktdatenSuchen(scannedBarcode: String, currentProduktId: Long?, onFinished: (BarcodeLookupResult) -> Unit) {
        viewModelScope.launch {
            // The helper takes onFinished before currentProduktId, the reverse of this method's
            // parameter order.
            produktdatenSuchenCoroutine(scannedBarcode, onFinished, currentProduktId)
        }
    }

    fun preisHinzufuegen(produktId: Long, ladenName: String, preisText: String, onSaved: () -> Unit) {
        // parsePreis gives null for unparsable or negative text, and a blank store name is
        // rejected next. Both cases return silently without onSaved. Example: "2,5" becomes 2.50,
        // while "1.234,56" turns into "1.234.56" and yields null.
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
            // A category that is blank after trimming is passed as null rather than as an empty
            // name.
            val gespeicherterKategoriename = kategorieName.trim().takeIf { it.isNotBlank() }
            runCatching {
                repository.produktSpeichern(
                    produkt = produkt,
                    name = name,
                    mengeWert = mengeWert,
                    mengeneinheit = mengeneinheit,
                    barcode = barcode,
                    fotoPfad = fotoPfad,
                    urteil = urteil,
                    notiz = notiz,
                    kategorieName = gespeicherterKategoriename,
                )
            }.onSuccess {
                // Remove the previous photo files once the product points to a new photo
                if (fotoPfad != produkt.fotoPfad) {
                    // The new photo's original is passed as the kept path, so an original shared
                    // by the old and new crops survives. If fotoPfad is blank, originalPhotoPath
                    // returns it unchanged, and the empty path is filtered out of the kept set.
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
            // Photo files are removed only after the repository call returns; a thrown error skips
            // both the cleanup and onDeleted.
            repository.produktLoeschen(produkt)
            deletePhotoFiles(produkt.fotoPfad)
            onDeleted()
        }
    }

    fun ladenpreisUmbenennen(ladenpreis: Ladenpreis, ladenName: String, onSaved: () -> Unit, onError: (String) -> Unit) {
        // A blank store name is ignored without calling either callback.
        if (ladenName.isBlank()) return
        viewModelScope.launch {
            // The duplicate case is recognised by SQLite's error text for the unique index on
            // produktId and ladenName, and it is replaced with a readable message. Any other error
            // passes on its own message or a generic one. The match depends on that exact table
            // and column text.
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
            // Order matters: the repository removes its data first, then the file-side cleanup
            // runs on Dispatchers.IO, and onDeleted runs only after both. If the repository call
            // throws, the files and the callback are skipped.
            repository.alleDatenLoeschen()
            withContext(Dispatchers.IO) { alleDatenLoeschenImHintergrund(this@MainViewModel) }
            onDeleted()
        }
    }


    fun datenExportieren(destination: Uri, onFinished: (String?) -> Unit) {
        viewModelScope.launch {
            val resultat = runCatching {
                // All eleven snapshots are read one after another before the file is written.
                // Since this runs inside the same runCatching, any read error counts as a failed
                // export.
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
                // Only the writing to destination moves to Dispatchers.IO. foodblogs is passed as
                // the last argument, not in the order it was read.
                withContext(Dispatchers.IO) {
                    exportiereDaten(this@MainViewModel, destination, produkte, kategorien, einkaufslisten, einkaufspositionen, vormerkungen, kochbuecher, rezepte, rezeptzutaten, rezeptplanungen, freieKalendereintraege, foodblogs)
                }
            }
            // null means success. On failure, the exception message is passed, or "Der Export ist
            // fehlgeschlagen." when the exception has none; the isSuccess check keeps a successful
            // run from getting that fallback.
            onFinished(resultat.exceptionOrNull()?.message ?: if (resultat.isSuccess) null else "Der Export ist fehlgeschlagen.")
        }
    }

    fun datenImportieren(source: Uri, onFinished: (String?) -> Unit) {
        viewModelScope.launch {
            // The import helper receives the callback and is responsible for calling it.
            importiereDaten(this@MainViewModel, source, onFinished)
        }
    }

    // Accepts inputs like "3,49 €"; negative or unparsable values give null.
    internal fun parsePreis(value: String): BigDecimal? =
        value.trim()
            .replace("€", "")
            .replace(" ", "")
            .replace(',', '.')
            .toBigDecimalOrNull()
            ?.takeIf { it.signum() >= 0 }
            ?.setScale(2)

    /**
     * Maps SQLite's unique-constraint error on produkte.barcode to a readable message; every other
     * error keeps its own message or falls back to a generic one.
     */
    internal fun saveErrorMessage(error: Throwable): String =
        if ((error.message ?: "").contains("UNIQUE constraint failed: produkte.barcode")) {
            "Dieser Barcode gehört bereits zu einem anderen Produkt."
        } else {
            error.message ?: "Das Produkt konnte nicht gespeichert werden."
        }
}
