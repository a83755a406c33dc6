package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.EditAthleteRequest
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminState())

    fun editAthlete(id: String, last: String, first: String, middle: String, birthYear: Int?) {
        viewModelScope.launch {
            runCatching {
                // Blank first/last names are sent as null; the middle name is sent trimmed as is.
                api.editAthlete(id, EditAthleteRequest(first.trim().ifBlank { null },
                    middle.trim(), last.trim().ifBlank { null }, birthYear))
            }.onSuccess {
                _state.update { it.copy(actionMessage = "Карточка изменена") }
                // Runs only after the edit succeeds: the same card is reopened and the list
                // refreshed. A failure changes neither and only sets error.
                openCard(id); refresh()
            }.onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }
    fun archiveAthlete(id: String) {
        viewModelScope.launch {
            // On success the selection is cleared before refresh(), so the archived athlete is no
            // longer selected. On failure the selection is kept.
            runCatching { api.archiveAthlete(id) }
                .onSuccess { _state.update { it.copy(selectedAthleteId = null, actionMessage = "Убран из бассейна") }; refresh() }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }
}
