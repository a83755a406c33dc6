package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())
    fun returnRequest(request: PoolRequest, note: String) {
        viewModelScope.launch {
            // The note is sent trimmed; on failure only error changes and no row is added.
            runCatching { api.returnRequest(request.id, note.trim()) }
                .onSuccess {
                    val who = if (request.byCoach) "Вернули тренеру на исправление. Он увидит комментарий." else "Вернули на исправление. Родитель увидит комментарий."
                    // Each success appends another row, even for the same request.
                    _state.update { it.copy(decidedNow = it.decidedNow + DecidedRow(request.who, kindShort(request.kind), "на исправлении", true), message = who) }
                    // The archive reloads only while archive mode is on.
                    refresh(); if (_state.value.archiveMode) loadArchive()
                }
                .onFailure { _state.update { s -> s.copy(error = it.userMessage()) } }
        }
    }
}
