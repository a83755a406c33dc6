/*
 * Handles edits to a group's weekly slots. The screen calls loadLanes for the lane count, then
 * addSlot or moveSlot. Both go through edit, which runs the server call and writes either a result
 * message or an error into the shared state flow. After a successful edit it re-reads the group
 * list, reopens the edited group in AdminViewModel and refreshes it. clearMessage resets the
 * message and error once they have been shown.
 */
package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SlotRequest
import ru.pelvovan.app.data.remote.poolSchedule
import ru.pelvovan.app.data.remote.userMessage

/**
 * Редактирование РАСПИСАНИЯ группы.
 *
 * После записи перечитываем группу и открываем её заново через [AdminViewModel.openGroup],
 * затем обновляем общий список.
 */
class GroupSlotsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(SlotEditState())
    val state: StateFlow<SlotEditState> = _state.asStateFlow()

    /**
     * Загружает число лейнов пула с сервера (один раз), ограничивая его диапазоном 1..8.
     * [SlotEditState.lanesLoaded] отмечает, что значение пришло с сервера.
     */
    fun loadLanes() {
        // Once a server value has arrived, later calls do nothing. A failed load leaves
        // lanesLoaded false, so the next call retries.
        if (_state.value.lanesLoaded) return
        viewModelScope.launch {
            // Failures are ignored and the default lane count stays. The count is clamped: a
            // server value of 12 becomes 8, and 0 becomes 1.
            runCatching { api.poolSchedule().lanes }.onSuccess { count ->
                _state.update { it.copy(lanes = count.coerceIn(1, 8), lanesLoaded = true) }
            }
        }
    }

    /** Добавить слот в расписание группы. */
    fun addSlot(
        groupId: String,
        weekday: Int,
        time: String,
        lane: Int?,
        durationMin: Int,
        kind: String?,
        admin: AdminViewModel,
    ) {
        edit(groupId, admin) {
            // The server reports how many calendar sessions it created, and that number goes into
            // the message.
            val r = api.addSlot(groupId, SlotRequest(weekday, time, durationMin, lane, kind = kind))
            "Тренировка добавлена, создана в календаре: ${r.sessionsCreated}"
        }
    }

    /** Перенести слот; сервер сообщает, скольких учеников предупредили. */
    fun moveSlot(
        groupId: String,
        slotId: String,
        weekday: Int,
        time: String,
        lane: Int?,
        durationMin: Int,
        kind: String?,
        admin: AdminViewModel,
    ) {
        edit(groupId, admin) {
            val r = api.moveSlot(slotId, SlotRequest(weekday, time, durationMin, lane, kind = kind))
            // A notified value of 0 gives the short message. A value of 3 adds the count with the
            // word form chosen by plural.
            if (r.notified > 0) {
                "Время изменено, предупреждено ${
                    plural(r.notified, "человек", "человека", "человек")
                }"
            } else {
                "Время изменено"
            }
        }
    }

    fun clearMessage() {
        // Both fields are cleared so the same result is not shown again.
        _state.update { it.copy(message = null, error = null) }
    }

    private fun edit(groupId: String, admin: AdminViewModel, block: suspend () -> String) {
        viewModelScope.launch {
            // Any exception from block becomes the error text, and message is set to null so only
            // one of the two is shown.
            runCatching { block() }
                .onSuccess { msg ->
                    _state.update { it.copy(message = msg, error = null) }
                    // Перечитать группу и обновить общий список.
                    val fresh = runCatching {
                        // The re-read has its own runCatching, so a failure here does not turn a
                        // successful edit into an error. A group missing from the list gives null.
                        api.groups().items.find { it.id == groupId }
                    }.getOrNull()
                    if (fresh != null) admin.openGroup(fresh)
                    // The list is refreshed even when the group could not be re-read.
                    admin.refresh()
                }
                .onFailure { e ->
                    _state.update { it.copy(message = null, error = e.userMessage()) }
                }
        }
    }
}
