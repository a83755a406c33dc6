package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolArticleRequest
import ru.pelvovan.app.data.remote.deletePoolArticle
import ru.pelvovan.app.data.remote.poolArticle
import ru.pelvovan.app.data.remote.userMessage

class PoolSettingsViewModel @Inject constructor(
    private val api: ApiService,
) : ViewModel() {
    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state.asStateFlow()
    private var articleRequest = 0
    private var articleDoneRequest = 0
    private var articleWanted: String? = null

    /** Загружает полную статью по id. Ответы на устаревшие запросы (когда уже открыта другая статья)
     *  отбрасываются. */
    fun openArticle(id: String) {
        // Each call takes a new request number. A response is applied only if no later openArticle
        // call has happened, so a slow reply for an earlier id never replaces a newer article or
        // error.
        val request = ++articleRequest
        articleWanted = id
        // Clears the previous article and error so they don't show while the new one loads.
        _state.update { it.copy(openedArticle = null, articleError = null) }
        viewModelScope.launch {
            runCatching { api.poolArticle(id) }
                .onSuccess { full ->
                    if (request == articleRequest) _state.update { it.copy(openedArticle = full, articleError = null) }
                }
                .onFailure { e ->
                    if (request == articleRequest) _state.update {
                        it.copy(articleError = e.userMessage().ifBlank { "Нет ответа" })
                    }
                }
        }
    }

    /** Сохраняет черновик/публикацию: новую статью, если id нет, иначе существующую. */
    fun saveArticle(id: String?, body: PoolArticleRequest) {
        // An existing id always gives the "saved" message, whatever the published flag is.
        val done = when {
            id != null -> "Статья сохранена"
            body.published -> "Статья добавлена"
            else -> "Статья добавлена черновиком"
        }
        save(done, onDone = {}) { saveArticleCall(id, this, body) }
    }

    fun deleteArticle(id: String) {
        save("Статья удалена", onDone = {}, waitUpload = false) {
            api.deletePoolArticle(id)
            // The article is removed from the list at once, before loadArticles refreshes it. The
            // counter gives every deletion result a new number, so articleDoneTaken clears only
            // the result it was handed.
            _state.update { st ->
                st.copy(
                    articles = st.articles?.let { a -> a.copy(items = a.items.filterNot { it.id == id }) },
                    openedArticle = null,
                    articleDone = PoolArticleDone(++articleDoneRequest, id, null),
                )
            }
            loadArticles()
        }
    }

    /** Сбрасывает результат операции со статьёй, если в состоянии всё ещё он же. */
    fun articleDoneTaken(done: PoolArticleDone) {
        // If a newer result was stored meanwhile, it is kept.
        _state.update { st -> if (st.articleDone == done) st.copy(articleDone = null) else st }
    }

}
