package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.revokeClearance
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminState())
    /**
     * Callers only read state; every change goes through _state.update.
     */
    val state: StateFlow<AdminState> = _state.asStateFlow()

    fun revokeClearance(athleteId: String) {
        viewModelScope.launch {
            // Any exception from the call lands in error via userMessage, leaving info untouched.
            runCatching { api.revokeClearance(athleteId) }
                .onSuccess { r ->
                    _state.update {
                        // A zero revoked count is checked before kind, so the "no clearance" text
                        // wins whatever kind says. Only kind "clearance" gets the
                        // health-certificate wording; any other kind gets the generic text.
                        it.copy(
                            info = if (r.revoked == 0) {
                                "Действующего допуска и так не было"
                            } else if (r.kind == "clearance") {
                                "Допуск снят — в воду не пустят, пока не примут новую справку о здоровье"
                            } else {
                                "Допуск снят — в воду не пустят до новой справки"
                            },
                        )
                    }
                    // Обновляем карточку спортсмена и общие данные — статус изменился.
                    openCard(athleteId)
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

}
