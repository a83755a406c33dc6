package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.deleteBlogRubric
import ru.pelvovan.app.data.remote.orderBlogRubrics
import ru.pelvovan.app.data.remote.renameBlogRubric
import ru.pelvovan.app.data.remote.restoreBlogRubric
import ru.pelvovan.app.data.remote.userMessage

class PoolSettingsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state.asStateFlow()

    fun renameRubric(id: String, title: String, onDone: () -> Unit) = saveSaying(onDone, false) {
        // Surrounding whitespace is trimmed before sending.
        val r = api.renameBlogRubric(id, title.trim())
        rubricsChanged()
        "Рубрика теперь называется «${r.rubric.title}»"
    }

    fun restoreRubric(id: String) = saveSaying({}, false) {
        val r = api.restoreBlogRubric(id)
        rubricsChanged()
        "Рубрика «${r.rubric.title}» вернулась — в конце списка"
    }

    fun removeRubric(id: String, title: String, onDone: () -> Unit) = saveSaying(onDone, false) {
        val r = api.deleteBlogRubric(id)
        rubricsChanged()
        if (r.deactivated) "Рубрика «$title» убрана из списка. Статьи в ней остались: ${r.articles}"
        else "Рубрика «$title» удалена"
    }

    /**
     * Двигает рубрику среди активных на `delta` позиций и тут же
     * сохраняет новый порядок. Список двигаем по активным рубрикам,
     * а неактивные идут хвостом.
     */
    fun moveRubric(id: String, delta: Int) {
        // Does nothing while rubrics are not loaded.
        val current = _state.value.rubrics ?: return
        val active = current.items.filter { it.active }
        val from = active.indexOfFirst { it.id == id }
        val to = from + delta
        // A missing or inactive id gives from = -1, and a move past either end is ignored, so
        // nothing changes and no request is sent.
        if (from < 0 || to !in active.indices) return
        // removeAt runs before add, so `to` indexes the shortened list: [a,b,c] with from 0 and
        // delta 1 becomes [b,c], then [b,a,c].
        val moved = active.toMutableList().apply { add(to, removeAt(from)) }
        val reordered = current.copy(items = moved + current.items.filterNot { it.active })
        // Показываем новый порядок сразу, не дожидаясь ответа сервера.
        _state.update { it.copy(rubrics = reordered) }
        viewModelScope.launch {
            // The request carries every id, with inactive rubrics last.
            runCatching { api.orderBlogRubrics(reordered.items.map { it.id }) }
                .onSuccess {
                    // Берём порядок из ответа сервера, неактивные — хвостом.
                    _state.update { s -> s.copy(rubrics = it.copy(items = it.items + reordered.items.filterNot { r -> r.active })) }
                    loadArticles()
                }
                .onFailure { e ->
                    // Откатываем к прежнему порядку и показываем ошибку.
                    val why = e.userMessage().takeIf(String::isNotBlank)?.let { ": $it" } ?: ""
                    // Rolls back to the snapshot taken before the move, replacing any rubric list
                    // set in between.
                    _state.update { s -> s.copy(rubrics = current, error = "Порядок не сохранился$why") }
                }
        }
    }
}
