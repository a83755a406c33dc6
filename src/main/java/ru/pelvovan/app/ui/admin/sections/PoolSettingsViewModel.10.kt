package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolClosureRequest
import ru.pelvovan.app.data.remote.poolClosures
import ru.pelvovan.app.data.remote.previewPoolClosure
import ru.pelvovan.app.data.remote.userMessage

class PoolSettingsViewModel(internal val api: ApiService) : ViewModel() {
    internal val _state = MutableStateFlow(PoolSettingsState())
    internal val state: StateFlow<PoolSettingsState> = _state.asStateFlow()

    fun loadClosures() {
        viewModelScope.launch {
            runCatching { api.poolClosures() }
                .onSuccess { r -> _state.update { it.copy(closures = r) } }
                .onFailure { e ->
                    val why = userMessage(e).ifBlank { "Нет ответа" }
                    // The error shows only while nothing has loaded yet. A failed refresh keeps
                    // the earlier list and stays silent.
                    _state.update { s -> if (s.closures == null) s.copy(error = why) else s }
                }
        }
    }

    // Токен закрывает гонку: пришедший ответ идёт в дело, только если за ним
    // не последовал более свежий запрос.
    private var previewRequest = 0

    fun preview(request: PoolClosureRequest?) {
        // The counter goes up before the null check, so clearing the preview also makes any
        // response still in flight stale.
        val n = ++previewRequest
        if (request == null) {
            _state.update { it.copy(previewLoading = false, preview = null, previewError = null, previewTarget = null) }
            return
        }
        // The old preview and its target stay visible while the new one loads.
        _state.update { it.copy(previewLoading = true, previewError = null) }
        viewModelScope.launch {
            runCatching { api.previewPoolClosure(request) }
                .onSuccess { p ->
                    if (n == previewRequest) _state.update { it.copy(previewLoading = false, preview = p, previewError = null, previewTarget = request) }
                }
                .onFailure { e ->
                    if (n == previewRequest) {
                        val why = userMessage(e).ifBlank { "Не посчиталось — попробуйте ещё раз" }
                        _state.update {
                            // previewTarget is cleared along with preview, so it only ever names
                            // the request that produced the preview on screen.
                            it.copy(previewLoading = false, preview = null, previewTarget = null, previewError = why)
                        }
                    }
                }
        }
    }
}
