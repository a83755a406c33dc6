package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.addBlogRubric
import ru.pelvovan.app.data.remote.blogRubrics
import ru.pelvovan.app.data.remote.orderPoolArticles
import ru.pelvovan.app.data.remote.userMessage

class PoolSettingsViewModel(
    private val api: ApiService
) : ViewModel() {
    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state

    /** Сдвигает статью на [delta] позиций среди видимых ([among] или всех) и
     *  сохраняет новый порядок; при ошибке возвращает прежний список. */
    fun moveArticle(id: String, delta: Int, among: List<String>?) {
        val s = _state.value
        val cur = s.articles ?: return
        // When a filtered list is passed, delta counts only visible items, so the move jumps over
        // hidden ones between them.
        val scope = (among ?: cur.items.map { it.id })
        val from = scope.indexOf(id)
        val to = from + delta
        val toId = scope.getOrNull(to)
        // No move if the id is not in scope or the target falls outside it.
        if (from < 0 || toId == null) return
        val fi = cur.items.indexOfFirst { it.id == id }
        val ti = cur.items.indexOfFirst { it.id == toId }
        if (fi < 0 || ti < 0) return
        // Removing first shifts later indices, so inserting at ti puts the article in the target's
        // slot in either direction: moving a in [a,b,c,d] onto c gives [b,c,a,d].
        val items = cur.items.toMutableList().apply { add(ti, removeAt(fi)) }
        val next = cur.copy(items = items)
        _state.update { it.copy(articles = next) }
        viewModelScope.launch {
            runCatching { orderPoolArticles(api, next.items.map { it.id }) }
                .onSuccess { r -> takeArticles(r) }
                .onFailure { e ->
                    val why = userMessage(e)
                    // Restores the snapshot taken before the move, discarding later article
                    // changes.
                    _state.update { it.copy(articles = cur, orderError = "Порядок не сохранился" + if (why.isBlank()) "" else ": $why") }
                }
        }
    }

    fun loadRubrics() { viewModelScope.launch {
        runCatching { blogRubrics(api, includeHidden = true) }
            .onSuccess { r -> _state.update { it.copy(rubrics = r, rubricsError = null) } }
            .onFailure { e -> val w = userMessage(e).ifBlank { "Нет ответа" }; _state.update { if (it.rubrics == null) it.copy(rubricsError = w) else it } }
    } }

    private suspend fun rubricsChanged() {
        val r = blogRubrics(api, includeHidden = true)
        _state.update { it.copy(rubrics = r, rubricsError = null) }
        // Articles are reloaded too, since a restored rubric brings its articles back.
        loadArticles()
    }

    /** «Новая рубрика». После добавления перечитывает рубрики и список статей. */
    fun addRubric(title: String, onDone: () -> Unit) {
        saveSaying(onDone, false) {
            val r = addBlogRubric(api, title.trim())
            rubricsChanged()
            if (r.restored) "Рубрика «${r.rubric.title}» вернулась вместе со своими статьями" else "Рубрика «${r.rubric.title}» добавлена"
        }
    }

}
