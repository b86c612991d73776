package de.dalsanex.buddy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.Mengeneinheit
import de.dalsanex.buddy.data.Rezept
import de.dalsanex.buddy.data.RezeptEinkaufsuebernahme
import de.dalsanex.buddy.data.RezeptplanEinkaufsuebernahmeErgebnis
import de.dalsanex.buddy.data.Rezeptzutat
import de.dalsanex.buddy.data.SuMaRepository
import de.dalsanex.buddy.data.Urteil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var repository: SuMaRepository

    private lateinit var foodblogs: StateFlow<List<Foodblog>>

    private var foodblogPostsRequestId = 0L

    private val _foodblogPosts = MutableStateFlow<Map<Long, FoodblogPostsUiState>>(emptyMap())

    private val foodblogPostsRequestIds = mutableMapOf<Long, Long>()

    private val FOODBLOG_MAX_POSTS = 40

    private fun foodblogBeitraegeLaden(feeds: List<Foodblog>) {
        if (feeds.isEmpty()) return
        // Every load gets a fresh request id so that results of outdated requests can be ignored.
        val requestIds = mutableMapOf<Long, Long>()
        feeds.forEach { feed ->
            foodblogPostsRequestId += 1
            val nextRequestId = foodblogPostsRequestId
            foodblogPostsRequestIds[feed.id] = nextRequestId
            requestIds[feed.id] = nextRequestId
        }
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
            feeds.forEach { feed ->
                val requestId = requestIds[feed.id] ?: return@forEach
                val result = runCatching {
                    withContext(Dispatchers.IO) {
                        loadFeedPage(feed.url, 1)
                    }
                }
                _foodblogPosts.update { current ->
                    val currentState = current[feed.id]
                    if (currentState != null && foodblogPostsRequestIds[feed.id] == requestId) current + (
                        feed.id to result.fold(
                            onSuccess = { page ->
                                val posts = page.posts.take(FOODBLOG_MAX_POSTS)
                                currentState.copy(
                                    isLoading = false,
                                    posts = posts,
                                    feedUrl = page.feedUrl ?: feed.url,
                                    nextPage = 2,
                                    hasMore = posts.size < FOODBLOG_MAX_POSTS,
                                    error = null
                                )
                            },
                            onFailure = { exception ->
                                currentState.copy(
                                    isLoading = false,
                                    error = exception.message ?: "Foodblog konnte nicht geladen werden."
                                )
                            }
                        )
                    ) else current
                }
            }
        }
    }

    fun weitereFoodblogBeitraegeLaden(foodblogId: Long) {
        val currentState = _foodblogPosts.value[foodblogId] ?: return
        val feedUrl = currentState.feedUrl ?: return
        val pageNumber = currentState.nextPage
        if (currentState.isLoading || currentState.isLoadingMore || !currentState.hasMore) return
        _foodblogPosts.update { current ->
            val state = current[foodblogId] ?: return@update current
            current + (foodblogId to state.copy(isLoadingMore = true, loadMoreError = null))
        }
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    loadFeedPage(feedUrl, pageNumber)
                }
            }
            _foodblogPosts.update { current ->
                val state = current[foodblogId] ?: return@update current
                if (state.feedUrl != feedUrl || state.nextPage != pageNumber || !state.isLoadingMore) return@update current
                current + (
                    foodblogId to result.fold(
                        onSuccess = { posts ->
                            // Posts whose URL is already shown are skipped.
                            val existingLinks = state.posts.mapTo(mutableSetOf()) { post ->
                                post.url.trimEnd(*charArrayOf()).lowercase()
                            }
                            val newPosts = posts.filter { post ->
                                existingLinks.add(post.url.trimEnd(*charArrayOf()).lowercase())
                            }
                            val mergedPosts = (state.posts + newPosts).take(FOODBLOG_MAX_POSTS)
                            state.copy(
                                isLoadingMore = false,
                                posts = mergedPosts,
                                nextPage = pageNumber + 1,
                                hasMore = newPosts.isNotEmpty() && mergedPosts.size < FOODBLOG_MAX_POSTS,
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
        if (zutaten.isEmpty()) {
            onError("Bitte wähle mindestens eine Zutat aus.")
            return
        }
        viewModelScope.launch {
            rezeptZurEinkaufslisteHinzufuegenCoroutine(onFinished, this@MainViewModel, rezept, zutaten, onError)
        }
    }

    fun rezeptplanZurEinkaufslisteHinzufuegen(
        uebernahmen: List<RezeptEinkaufsuebernahme>,
        vormerkungIds: List<Long>,
        onFinished: (RezeptplanEinkaufsuebernahmeErgebnis) -> Unit,
        onError: (String) -> Unit
    ) {
        if (uebernahmen.none { auswahl -> auswahl.zutaten.any { it.bezeichnung.isNotBlank() } }) {
            onError("Die geplanten Rezepte enthalten keine Zutaten.")
            return
        }
        viewModelScope.launch {
            rezeptplanZurEinkaufslisteHinzufuegenCoroutine(onFinished, this@MainViewModel, uebernahmen, vormerkungIds, onError)
        }
    }

    fun abgeschlosseneEinkaufslistenLoeschen(ids: List<Long>, onDeleted: (Int) -> Unit) {
        if (ids.isEmpty()) {
            onDeleted(0)
            return
        }
        viewModelScope.launch {
            abgeschlosseneEinkaufslistenLoeschenCoroutine(onDeleted, this@MainViewModel, ids)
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
            neuesProduktCoroutine(onSaved, this@MainViewModel, name, mengeWert, mengeneinheit, barcode, fotoPfad, urteil, notiz, kategorieName, ladenName, preisText, onError)
        }
    }

    fun produktdatenSuchen(scannedBarcode: String, currentProduktId: Long?, onFinished: (BarcodeLookupResult) -> Unit) {
        viewModelScope.launch {
            produktdatenSuchenCoroutine(scannedBarcode, onFinished, this@MainViewModel, currentProduktId)
        }
    }
}
