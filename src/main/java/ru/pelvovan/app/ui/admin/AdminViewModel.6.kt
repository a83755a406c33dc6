package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.AbsenceResolved
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.replyToClient
import ru.pelvovan.app.data.remote.resolveAbsence
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())

    /**
     * onDone gets null on success and the text to show on failure, so callers treat any non-null
     * value as an error.
     */
    fun writeToFamily(clientId: String, text: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            runCatching { replyToClient(api, clientId, text) }
                .onSuccess {
                    _state.update { it.copy(debugNotice = "Сообщение ушло семье — ответ придёт в «Чаты»") }
                    onDone(null)
                }
                .onFailure { e ->
                    val msg = e.userMessage()
                    // A blank error message falls back to a fixed retry prompt so the user never
                    // sees an empty error.
                    onDone(if (msg.isBlank()) "Сообщение не ушло — попробуйте ещё раз" else msg)
                }
        }
    }

    fun resolveAbsence(request: PoolRequest, outcome: String, note: String?) {
        viewModelScope.launch {
            runCatching { resolveAbsence(api, request.id, outcome, note) }
                .onSuccess { resolved: AbsenceResolved ->
                    val title = resolved.outcomeTitle ?: "разобрано"
                    _state.update { s ->
                        val move = title + " — ответ ушёл тренеру"
                        s.copy(
                            decidedNow = s.decidedNow + DecidedRow(
                                who = request.who,
                                verb = kindShort(request.kind),
                                result = title.replaceFirstChar { it.lowercase() },
                                ok = true
                            ),
                            debugNotice = move
                        )
                    }
                    refresh()
                    // Если это происходило из архива — обновить и его.
                    if (_state.value.archiveMode) loadArchive()
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.userMessage()) }
                    // The list is refreshed on failure too, so it reflects whatever state the
                    // server actually holds.
                    refresh()
                }
        }
    }

}
