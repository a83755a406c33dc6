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
