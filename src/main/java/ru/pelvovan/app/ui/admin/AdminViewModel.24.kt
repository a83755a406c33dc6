package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.clearAthleteHistory
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(
    private val api: ApiService,
    initialTab: AdminTab = AdminTab.Subscriptions
) : ViewModel() {

    /**
     * The screen opens on the tab passed in, Subscriptions by default.
     */
    private val _state = MutableStateFlow(AdminState(tab = initialTab))

    // Clears the athlete's history on the server, reports the removed counts, then reloads the card and the list.
    fun clearHistory(athleteId: String) {
        viewModelScope.launch {
            // Any failure only sets error, so the card and list are not reloaded.
            runCatching { clearAthleteHistory(api, athleteId) }
                .onSuccess { r ->
                    _state.update { s -> s.copy(message = "История очищена: тренировок ${r.visits}, абонементов ${r.subscriptions}, справок ${r.certificates}") }
                    // Reloading runs only after the server confirms the clear, so the card and
                    // list show the emptied history.
                    openCard(athleteId); refresh()
                }
                .onFailure { e -> _state.update { s -> s.copy(error = userMessage(e)) } }
        }
    }

}
