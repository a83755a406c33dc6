package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.MessageRequest
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(AdminState())

    fun sendMessage(target: String, text: String, groupId: String?, athleteId: String?) {
        // Blank text returns before any request is made and leaves the state unchanged; non-blank
        // text is trimmed before sending.
        if (text.isBlank()) return
        viewModelScope.launch {
            runCatching {
                api.sendMessage(
                    MessageRequest(target, groupId, athleteId, text.trim()),
                )
            }.onSuccess { resp ->
                _state.update {
                    // resp.sent picks which of the three word forms follows the count.
                    it.copy(
                        info = "Отправлено: " + plural(resp.sent, "получателю", "получателям", "получателям"),
                    )
                }
            }.onFailure {
                // A failure sets only error; the earlier info text stays.
                _state.update { s -> s.copy(error = userMessage(it)) }
            }
        }
    }

    fun decide(
        request: PoolRequest,
        approved: Boolean,
        note: String? = null,
        amount: Int? = null,
        firstMonth: FirstMonthChoice? = null,
        twin: String? = null,
        split: DisputeAgreement? = null,
    ) {
        viewModelScope.launch { decideAfterTour(approved, null, note, request, amount, firstMonth, twin, split) }
    }

    fun closeDispute(request: PoolRequest) {
        viewModelScope.launch {
            runCatching { api.closeRequest(request.id) }
                .onSuccess {
                    _state.update { s ->
                        s.copy(
                            decidedNow = s.decidedNow + DecidedRow(
                                request.who, kindShort(request.kind), "закрыто", true,
                            ),
                            info = "Спор закрыт без изменений",
                        )
                    }
                    // The closed row and info message are recorded before refreshing, and the
                    // archive is reloaded only in archive mode, so the open list and the archive
                    // both reflect the closed dispute.
                    refresh()
                    if (_state.value.archiveMode) loadArchive()
                }
                .onFailure { decisionFailed(it) }
        }
    }
}
