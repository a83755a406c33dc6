/*
 * Keeps the admin pool-schedule screen state in one StateFlow and updates it from ApiService calls
 * launched in viewModelScope. load fetches the board and runs once on creation. putGroup,
 * removeSlot and assignCoach each pass a suspend block to change, which stores the returned text
 * as message and then reloads. The PDF viewer opens at once in a loading state and is later filled
 * with bytes, or cleared if the download fails. Any failure becomes text in error, which
 * clearMessage resets together with message.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.EditGroupRequest
import ru.pelvovan.app.data.remote.SlotRequest
import ru.pelvovan.app.data.remote.addSlotInCell
import ru.pelvovan.app.data.remote.poolBoard
import ru.pelvovan.app.data.remote.poolSchedulePdf
import ru.pelvovan.app.data.remote.userMessage

class PoolScheduleViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(PoolScheduleState())
    val state: StateFlow<PoolScheduleState> = _state.asStateFlow()

    /**
     * Loading starts at construction, so collectors first see the loading flag set.
     */
    init { load() }

    /** Загружает расписание, группы и тренеров. */
    fun load() {
        // Clearing error here keeps an earlier failure from staying visible during the new
        // request.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.poolBoard() }.onSuccess { board ->
                _state.update {
                    // Lanes are clamped into 1..8, so a server value of 0 becomes 1 and 12 becomes
                    // 8.
                    it.copy(
                        loaded = true,
                        items = board.schedule.items,
                        lanes = board.schedule.lanes.coerceIn(1, 8),
                        groups = board.groups,
                        coaches = board.coaches,
                        groupsFailed = board.groupsFailed,
                        coachesFailed = board.coachesFailed,
                    )
                }
            }.onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
            // Runs after either branch, because runCatching has already caught the failure.
            _state.update { it.copy(loading = false) }
        }
    }

    /** Переключение дня — только своё состояние, без сети. */
    fun showWeekday(weekday: Int) = _state.update { it.copy(weekday = weekday) }

    /**
     * Ставит группу в ячейку «день × дорожка».
     */
    fun putGroup(groupId: String, weekday: Int, startTime: String, lane: Int, share: Boolean = false) = change {
        // A false share is sent as null, not false.
        val r = api.addSlotInCell(groupId, SlotRequest(weekday, startTime, lane = lane, share = share.takeIf { it }))
        val created = "Тренировок в календаре: ${r.sessionsCreated}"
        // share is checked before laneChanged, so a shared placement always reports the requested
        // lane.
        when {
            // Явный общий заезд с другой группой.
            share -> "Поставлено на дорожку $lane вместе с другой группой. $created"
            // Сервер поставил на другую дорожку — сообщаем, на какую.
            r.laneChanged -> "Дорожка $lane занята — поставили на ${r.lane}. $created"
            else -> "Поставлено. $created"
        }
    }

    /**
     * Убрать тренировку из расписания; сервер сообщает, сколько человек предупреждено.
     */
    fun removeSlot(slotId: String) = change {
        val r = api.removeSlot(slotId)
        if (r.notified > 0) "Тренировка убрана, предупреждено ${r.notified}"
        else "Тренировка убрана из расписания"
    }

    /** Назначение тренера — переносит все тренировки группы на него. */
    fun assignCoach(groupId: String, coachId: String) = change {
        api.editGroup(groupId, EditGroupRequest(coachId = coachId))
        "Тренер назначен — тренировки переписаны на него"
    }

    /** После любой правки перечитать расписание и показать, что получилось. */
    private fun change(block: suspend () -> String) {
        viewModelScope.launch {
            // The reload happens only on success; after a failure the old schedule stays on
            // screen.
            runCatching { block() }.onSuccess { msg ->
                _state.update { it.copy(message = msg) }
                // load clears error but not message, so the success text survives the reload.
                load()
            }.onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun openPdf() {
        // Просмотр открывается сразу, содержимое PDF подгружается следом.
        _state.update { it.copy(pdf = ViewedFile("pool-schedule", "Расписание чаши", true)) }
        viewModelScope.launch {
            runCatching { api.poolSchedulePdf() }
                .onSuccess { bytes ->
                    _state.update {
                        // If closePdf ran before the download finished, pdf is null and the bytes
                        // are dropped.
                        it.copy(pdf = it.pdf?.copy(loading = false, bytes = bytes, mime = "application/pdf"))
                    }
                }
                .onFailure { e -> _state.update { it.copy(pdf = null, error = e.userMessage()) } }
        }
    }

    fun closePdf() = _state.update { it.copy(pdf = null) }
    fun clearMessage() = _state.update { it.copy(message = null, error = null) }
}
