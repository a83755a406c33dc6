package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SlotRequest
import ru.pelvovan.app.data.remote.userMessage

/**
 * Экран тренера/администратора.
 */
class AdminViewModel : ViewModel() {
    private val api = ApiService()
    private val _state = MutableStateFlow(AdminState())

    // Номер текущего запроса карточки: ответ устаревшего запроса отбрасывается.
    private var cardRequest = 0
    private var firstMonthTicket = 0

    // Файлы, которые админ уже открывал.
    var seenFiles: Set<String> by mutableStateOf(emptySet())
        /**
         * Only this view model changes the set. Being Compose state, each change redraws readers.
         */
        private set

    fun moveSlot(groupId: String, slotId: String, weekday: Int, time: String) =
        slotAction(groupId) {
            val r = api.moveSlot(slotId, SlotRequest(weekday, time))
            // With no one notified, the message leaves out the count.
            if (r.notified > 0) {
                "Время изменено, предупреждено " + plural(r.notified, "человек", "человека", "человек")
            } else {
                "Время изменено"
            }
        }

    fun removeSlot(groupId: String, slotId: String) =
        slotAction(groupId) {
            val r = api.removeSlot(slotId)
            if (r.notified > 0) {
                "Тренировка убрана, предупреждено " + plural(r.notified, "человек", "человека", "человек")
            } else {
                "Тренировка убрана из расписания"
            }
        }

    private fun slotAction(groupId: String, block: suspend () -> String) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { text ->
                    _state.update { it.copy(toast = text) }
                    // Slots are reloaded only after a successful change. On failure, only the
                    // error toast is shown.
                    loadSlots(groupId)
                }
                .onFailure { e -> _state.update { it.copy(toast = userMessage(e)) } }
        }
    }

    fun openFile(id: String, title: String) {
        // The viewer opens at once with loading set, before any bytes arrive.
        _state.update { it.copy(viewing = ViewedFile(id, title, true)) }
        viewModelScope.launch {
            runCatching { api.fileBytes(id) }
                .onSuccess { (bytes, mime) ->
                    _state.update {
                        // If closeFile ran during the download, viewing stays null and the bytes
                        // are dropped. The id below is still marked seen.
                        it.copy(viewing = it.viewing?.copy(loading = false, bytes = bytes, mime = mime))
                    }
                    seenFiles = seenFiles + id
                }
                .onFailure { e ->
                    // Не удалось загрузить — закрываем просмотр и показываем ошибку.
                    _state.update { it.copy(viewing = null, toast = userMessage(e)) }
                }
        }
    }

    fun closeFile() = _state.update { it.copy(viewing = null) }

    fun markSeen(key: String) {
        seenFiles = seenFiles + key
    }

    fun openCard(athleteId: String) {
        // Bumped before launching, so each call gets its own number to compare against when the
        // reply arrives.
        cardRequest++
        val request = cardRequest
        _state.update {
            it.copy(
                card = null,
                cardBusy = true,
                cardError = null,
                cardFees = null,
                cardAttendance = null,
            )
        }
        viewModelScope.launch {
            val result = runCatching { api.userCard(athleteId) }
            // Drop this response if openCard ran again or closeCard ran meanwhile. Both bump
            // cardRequest, so only the latest open can fill the card.
            if (request != cardRequest) return@launch
            result
                .onSuccess { card -> _state.update { it.copy(card = card, cardBusy = false) } }
                .onFailure { e -> _state.update { it.copy(cardBusy = false, cardError = userMessage(e)) } }
        }
    }

    fun closeCard() {
        cardRequest++
        // Диалог «первый месяц», открытый из карточки, закрывается вместе с ней.
        if (_state.value.firstMonth?.target is FirstMonthTarget.Card) {
            firstMonthTicket++
        }
        // The check above reads firstMonth before this update, because the update clears a dialog
        // opened from the card.
        _state.update {
            val f = it.firstMonth?.takeUnless { m -> m.target is FirstMonthTarget.Card }
            it.copy(
                card = null,
                cardBusy = false,
                cardError = null,
                firstMonth = f,
                cardFees = null,
                cardAttendance = null,
                cardNote = null,
                cardSaving = false,
                cardSaveError = null,
            )
        }
    }
}
