/*
 * Keeps the owner's staff board screen state in one StateFlow and updates it from ApiService
 * calls. refresh loads the board items, call and setRate act on one member and report through
 * message or error, and a saved rate triggers a reload; clearMessage resets both fields once the
 * UI has shown them.
 */
package ru.pelvovan.app.ui.owner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachRateRequest
import ru.pelvovan.app.data.remote.StaffBoardMember
import ru.pelvovan.app.data.remote.callCoach
import ru.pelvovan.app.data.remote.setCoachRate
import ru.pelvovan.app.data.remote.staffBoard
import ru.pelvovan.app.data.remote.userMessage

class OwnerShiftsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(OwnerShiftsState())
    val state: StateFlow<OwnerShiftsState> = _state.asStateFlow()

    /**
     * Loads the board as soon as the view model is created.
     */
    init { refresh() }

    fun refresh() {
        // Clearing error here lets a retry hide the old failure while loading is shown.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Both outcomes turn loading off, and a failure becomes readable error text through
            // userMessage.
            runCatching { api.staffBoard().items }
                .onSuccess { items -> _state.update { it.copy(loading = false, items = items) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    fun call(member: StaffBoardMember, text: String) {
        viewModelScope.launch {
            runCatching { api.callCoach(member.coachId, text.trim()) }
                .onSuccess { _state.update { it.copy(message = "${member.name}: вызов отправлен") } }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun setRate(member: StaffBoardMember, perSession: Double, perAttendee: Double) {
        viewModelScope.launch {
            runCatching { api.setCoachRate(member.coachId, CoachRateRequest(perSession, perAttendee)) }
                .onSuccess {
                    _state.update { it.copy(message = "${member.name}: ставка сохранена") }
                    // Reloads so the board shows the new rate; refresh keeps this message and
                    // clears only error.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun clearMessage() { _state.update { it.copy(message = null, error = null) } }
}
