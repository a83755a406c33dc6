package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.TwinCandidate
import ru.pelvovan.app.data.remote.sameChild
import ru.pelvovan.app.data.remote.twinPairs
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(
    private val api: ApiService
) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())

    // version counter for twin-pair loading — only the latest
    // loadTwinPairs result is applied
    private var twinPairsTicket = 0

    /** «Это один ребёнок» — перепривязывает родителя к уже существующей карточке.
     *  При успехе обновляем список.
     *  Логика на бэке; клиент только показывает исход простыми словами. */
    fun sameChild(request: PoolRequest, twin: TwinCandidate) {
        viewModelScope.launch {
            runCatching { sameChild(api, request.id, twin.athleteId) }
                .onSuccess { result ->
                    val parts = listOfNotNull(
                        if (result.archived != null) "карточка из заявки в архиве" else null,
                        if (result.familyLinked) "родители теперь одна семья"
                        else null,
                    )
                    // With both parts set the tail is ": карточка из заявки в архиве, родители
                    // теперь одна семья". With neither set it is empty and the sentence ends at "в
                    // бассейне".
                    val tail = if (parts.isEmpty()) "" else ": ${parts.joinToString(", ")}"
                    val who = request.who
                    // byCoach decides whether the notice names the coach or the parent as
                    // recipient.
                    val notice = if (request.byCoach) "Тренер увидит объяснение." else "Родителю придёт объяснение."
                    _state.update {
                        it.copy(
                            decidedNow = it.decidedNow + DecidedRow(
                                request.who,
                                kindShort(request.kind),
                                "дубль, отклонено",
                                false,
                            ),
                            okMessage = "Отклонено — $who уже есть в бассейне$tail. $notice",
                        )
                    }
                    // Called on success and on failure alike, so the list is refreshed whichever
                    // way sameChild ends.
                    refresh()
                }
                .onFailure { throwable ->
                    _state.update { it.copy(errorMessage = throwable.userMessage()) }
                    refresh()
                }
        }
    }

    fun loadTwinPairs() {
        // Each call takes a new ticket, so if an older request finishes after a newer one its
        // result is dropped. twinPairsLoading then stays true until the newest request ends.
        twinPairsTicket++
        val ourTicket = twinPairsTicket
        _state.update { it.copy(twinPairsLoading = true) }
        viewModelScope.launch {
            val result = runCatching { twinPairs(api) }
            // discard result if a newer loadTwinPairs was started
            if (twinPairsTicket != ourTicket) return@launch
            result.onSuccess { pairs ->
                    _state.update { it.copy(twinPairs = pairs, twinPairsLoading = false) }
                }
                .onFailure { throwable ->
                    _state.update { it.copy(twinPairsLoading = false, errorMessage = throwable.userMessage()) }
                }
        }
    }

}
