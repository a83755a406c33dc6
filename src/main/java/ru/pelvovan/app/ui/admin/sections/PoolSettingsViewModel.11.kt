package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolClosureRequest
import ru.pelvovan.app.data.remote.closePool
import ru.pelvovan.app.data.remote.reopenPool
import ru.pelvovan.app.data.remote.userMessage

class PoolSettingsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(PoolSettingsState())

    fun closePool(request: PoolClosureRequest, onDone: () -> Unit) {
        // Ignores a call while a close or reopen is still running. Both share the saving flag, so
        // only one request is in flight at a time.
        if (_state.value.saving) return
        // Drops the previous preview and error before sending, so a stale result isn't shown next
        // to the new attempt.
        _state.update { it.copy(saving = true, closePreview = null, error = null) }
        viewModelScope.launch {
            runCatching { closePool(api, request) }
                .onSuccess { r ->
                    val told = if (request.notify) ", сообщение ушло родителям: ${r.notified}" else ""
                    // The close form is cleared once the closure is created
                    _state.update { it.copy(closeFrom = null, closeTo = null, saving = false, message = "Бассейн закрыт: отменено тренировок — ${r.sessionsCanceled}$told") }
                    // onDone runs only on success, after saving has been reset.
                    onDone()
                    loadClosures()
                }
                .onFailure { e ->
                    val why = userMessage(e).ifBlank { "Не закрылось — попробуйте ещё раз" }
                    _state.update { it.copy(saving = false, error = why) }
                }
        }
    }

    /** Снять закрытие. Отменённые автоматически тренировки возвращаются по одной в «Тренировках» — вручную. */
    fun reopenPool(closureId: String) {
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            runCatching { reopenPool(api, closureId) }
                .onSuccess {
                    _state.update { it.copy(saving = false, message = "Закрытие снято. Отменённые тренировки возвращают по одной в «Тренировках»") }
                    loadClosures()
                }
                .onFailure { e ->
                    val why = userMessage(e).ifBlank { "Не получилось — попробуйте ещё раз" }
                    _state.update { it.copy(saving = false, message = why) }
                }
        }
    }

}
