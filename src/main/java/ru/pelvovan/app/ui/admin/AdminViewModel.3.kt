package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SlotRequest
import ru.pelvovan.app.data.remote.poolSettings
import ru.pelvovan.app.data.remote.unreadNotifications

class AdminViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())

    private fun loadPendingProfiles() {
        viewModelScope.launch {
            // A failed request is swallowed, so pendingProfiles keeps its previous value instead
            // of being reset.
            runCatching { poolSettings(api).pendingProfiles }
                .onSuccess { n -> _state.update { it.copy(pendingProfiles = n) } }
        }
    }

    /** Записывает число ожидающих профилей в состояние без запроса. */
    fun notePendingProfiles(count: Int) = _state.update { it.copy(pendingProfiles = count) }
    /**
     * Each loader copies only its own field inside update, so loads finishing in any order don't
     * overwrite each other's results.
     */
    fun reloadSummary() { viewModelScope.launch { runCatching { api.summary() } .onSuccess { s -> _state.update { it.copy(summary = s) } } } }
    fun loadAllClients() { viewModelScope.launch { runCatching { api.clients(null).items } .onSuccess { list -> _state.update { it.copy(clients = list) } } } }
    private fun loadUnread() { viewModelScope.launch { val count = unreadNotifications(api); _state.update { it.copy(unreadCount = count) } } }
    private fun loadMe() { viewModelScope.launch { runCatching { api.me() }.onSuccess { u -> _state.update { it.copy(me = u) } } } }

    fun addSlot(groupId: String, weekday: Int, time: String) = slotAction(groupId) {
        // The message shows sessionsCreated from the response, so a value of 4 ends the text with
        // ": 4".
        val r = api.addSlot(groupId, SlotRequest(weekday, time)); "Тренировка добавлена, создана в календаре: ${r.sessionsCreated}"
    }
}
