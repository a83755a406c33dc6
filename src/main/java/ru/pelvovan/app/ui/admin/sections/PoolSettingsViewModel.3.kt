package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolArticlesResponse
import ru.pelvovan.app.data.remote.deletePoolDirection
import ru.pelvovan.app.data.remote.orderPoolDirections
import ru.pelvovan.app.data.remote.poolArticles
import ru.pelvovan.app.data.remote.userMessage

@HiltViewModel
class PoolSettingsViewModel @Inject constructor(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state

    private var articleWanted: String? = null

    /**
     * The counter makes every deletion event distinct, so deleting the same id twice still yields
     * two unequal events.
     */
    private var directionDoneRequest = 0

    fun deleteDirection(id: String) {
        save("Направление удалено", {}, false) {
            takeDirections(deletePoolDirection(api, id))
            _state.update { s -> s.copy(directionDone = PoolDirectionDone(++directionDoneRequest, id, null)) }
        }
    }

    fun directionDoneTaken(done: PoolDirectionDone) {
        // Clears only the event the caller consumed; a newer event posted meanwhile stays pending.
        _state.update { s -> if (s.directionDone == done) s.copy(directionDone = null) else s }
    }

    fun moveDirection(id: String, delta: Int) {
        val before = _state.value.loaded?.directions ?: return
        val from = before.indexOfFirst { it.id == id }
        val to = from + delta
        if (from < 0 || to < 0 || to >= before.size) return
        // For example, moving c by -1 in [a, b, c] gives from 2 and to 1, so the list becomes [a,
        // c, b].
        val reordered = before.toMutableList().apply { add(to, removeAt(from)) }
        _state.update { s -> s.copy(loaded = s.loaded?.copy(directions = reordered)) }
        viewModelScope.launch {
            runCatching { orderPoolDirections(api, reordered.map { it.id }) }
                .onSuccess { takeDirections(it) }
                .onFailure { e ->
                    // Roll back to the previous order when the server rejects the new one.
                    val why = e.userMessage().ifBlank { null }
                    // A blank server message leaves only the fixed prefix.
                    _state.update { s ->
                        s.copy(
                            loaded = s.loaded?.copy(directions = before),
                            error = "Порядок не сохранился" + why?.let { ": $it" }.orEmpty(),
                        )
                    }
                }
        }
    }

    fun loadArticles() {
        viewModelScope.launch {
            runCatching { poolArticles(api) }
                .onSuccess { r -> takeArticles(r) }
                .onFailure { e ->
                    val msg = e.userMessage().ifBlank { "Нет ответа" }
                    // Once a list is shown, a failed reload keeps it and sets no error.
                    _state.update { s -> if (s.articles == null) s.copy(articlesError = msg) else s }
                }
        }
    }

    fun ensureArticle(id: String) {
        val s = _state.value
        if (s.article?.id == id) return
        // A request for this id is already pending or done; only a recorded failure lets it be
        // opened again.
        if (articleWanted == id && s.articleFailed == null) return
        openArticle(id)
    }

    private fun takeArticles(r: PoolArticlesResponse) {
        _state.update { s -> s.copy(articles = r, articlesError = null) }
        // Only non-video covers get thumbnails.
        r.items
            .mapNotNull { it.cover }
            .filterNot { it.isVideo() }
            .forEach { loadThumb(it.id) }
    }

}
