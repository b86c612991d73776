package de.dalsanex.buddy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.dalsanex.buddy.SuMaBuddyApplication
import de.dalsanex.buddy.data.AccountState
import de.dalsanex.buddy.data.EinkaufslisteMitPositionen
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.FreierKalendereintrag
import de.dalsanex.buddy.data.Kategorie
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.data.OpenFactsClient
import de.dalsanex.buddy.data.ProduktMitPreisen
import de.dalsanex.buddy.data.RezeptMitZutaten
import de.dalsanex.buddy.data.Rezeptplanung
import de.dalsanex.buddy.data.SuMaRepository
import de.dalsanex.buddy.data.Vormerkung
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Holds the shared state flows that the screens observe and the account
// actions (sign in, sign out, session check, guest access and family
// invitations) that run in the view model scope.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException here unless the manifest's application class is
     * SuMaBuddyApplication.
     */
    private val app = application as SuMaBuddyApplication
    internal val repository: SuMaRepository = app.repository
    internal val openFactsClient: OpenFactsClient = app.openFactsClient
    /**
     * This is the application's flow, so it is shared by every view model and keeps its value
     * after this one is cleared.
     */
    val accountState: StateFlow<AccountState> = app.account.state

    init {
        // Runs once per view model instance and is cancelled if the view model is cleared first.
        viewModelScope.launch { app.account.restore() }
    }

    /**
     * WhileSubscribed(5_000) keeps the repository query running for 5 seconds after the last
     * collector leaves, so a screen rotation does not restart it. Loading shows only until the
     * first list arrives, and no error state is produced.
     */
    private val catalogUiState: StateFlow<CatalogUiState> =
        repository.produkte()
            .map<List<ProduktMitPreisen>, CatalogUiState> { CatalogUiState.Loaded(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), CatalogUiState.Loading)

    /**
     * Null stands both for "not loaded yet" and for "no current list"; observers cannot tell the
     * two apart.
     */
    private val aktuelleEinkaufsliste: StateFlow<EinkaufslisteMitPositionen?> =
        repository.aktuelleEinkaufsliste()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val abgeschlosseneEinkaufslisten: StateFlow<List<EinkaufslisteMitPositionen>> =
        repository.abgeschlosseneEinkaufslisten()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val vormerkungen: StateFlow<List<Vormerkung>> =
        repository.vormerkungen()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val rezepte: StateFlow<List<RezeptMitZutaten>> =
        repository.rezepte()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val kochbuecher: StateFlow<List<Kochbuch>> =
        repository.kochbuecher()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val foodblogs: StateFlow<List<Foodblog>> =
        repository.foodblogs()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val kategorien: StateFlow<List<Kategorie>> =
        repository.kategorien()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Internal so other code in the module can write it, while screens read the read-only
     * foodblogPosts view of the same flow.
     */
    internal val _foodblogPosts = MutableStateFlow<Map<Long, FoodblogPostsUiState>>(emptyMap())
    private val foodblogPosts: StateFlow<Map<Long, FoodblogPostsUiState>> = _foodblogPosts
    internal val foodblogPostsRequestIds = mutableMapOf<Long, Long>()
    private var foodblogPostsRequestId = 0L

    private val rezeptplanungen: StateFlow<List<Rezeptplanung>> =
        repository.rezeptplanungen()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val freieKalendereintraege: StateFlow<List<FreierKalendereintrag>> =
        repository.freieKalendereintraege()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Reads false until the repository emits, so a fresh start briefly looks like no shopping
     * data.
     */
    private val hasShoppingData: StateFlow<Boolean> =
        repository.hasShoppingData()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Each action is fire-and-forget: results only show up in accountState, repeated taps start
     * parallel calls, and clearing the view model cancels them.
     */
    fun signIn(email: String, password: String) { viewModelScope.launch { app.account.signIn(email, password) } }
    fun signOut() { viewModelScope.launch { app.account.signOut() } }
    fun checkAccountSession() { viewModelScope.launch { app.account.checkSession() } }
    fun testGuestAccess() { viewModelScope.launch { app.account.testGuestAccess() } }
    fun refreshFamily() { viewModelScope.launch { app.account.refreshFamily() } }
    fun createFamilyInvitation() { viewModelScope.launch { app.account.createFamilyInvitation() } }
    fun invitationShared() { viewModelScope.launch { app.account.invitationShared() } }
    fun acceptFamilyInvitation(token: String) { viewModelScope.launch { app.account.acceptFamilyInvitation(token) } }
}
