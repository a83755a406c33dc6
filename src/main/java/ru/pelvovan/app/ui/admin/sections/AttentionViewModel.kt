/*
 * Keeps the admin attention-list screen state in one StateFlow that only this view model writes.
 * Construction starts a load; refresh, handled and broadcast each run their request in
 * viewModelScope and fold the outcome into the state with update, so failures become an error
 * string instead of an exception. A successful handled call chains into refresh, while broadcast
 * only posts info text.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.attention
import ru.pelvovan.app.data.remote.attentionHandled
import ru.pelvovan.app.data.remote.broadcast
import ru.pelvovan.app.data.remote.userMessage

/** «Требует внимания»: refresh/handled/broadcast, info после broadcast со склонением. */
data class AttentionState(
    val loading: Boolean = false,
    val data: ru.pelvovan.app.data.remote.AttentionResponse? = null,
    val info: String? = null,
    val error: String? = null,
)

class AttentionViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AttentionState())
    val state: StateFlow<AttentionState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        // Sets loading and drops the earlier error before the request; data is kept, so the old
        // list stays visible until a result arrives.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { attention(api) }
                .onSuccess { d -> _state.update { it.copy(loading = false, data = d) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    fun handled(kind: String, ids: List<String>) {
        // An empty id list returns with no request and no state change.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            runCatching { attentionHandled(api, kind, ids) }
                .onSuccess {
                    _state.update { s -> s.copy(info = "Убрали из списка") }
                    // This reload sets loading and clears error but leaves the info just set.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun broadcast(ids: List<String>, text: String) {
        // No recipients or blank text is ignored; otherwise the text is sent trimmed.
        if (ids.isEmpty() || text.isBlank()) return
        viewModelScope.launch {
            runCatching { broadcast(api, ids, text.trim()) }
                .onSuccess { r ->
                    _state.update {
                        it.copy(info = "Отправлено: ${plural(r.sent, "получателю", "получателям", "получателям")}")
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * Clears only info; error stays until the next refresh.
     */
    fun clearMessage() = _state.update { it.copy(info = null) }
}
