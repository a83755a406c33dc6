package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.EnrollRequest
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.restoreAthlete
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())

    fun restoreAthlete(id: String) {
        viewModelScope.launch {
            runCatching { api.restoreAthlete(id) }
                .onSuccess { r ->
                    _state.update {
                        // Falls back to a generic word when no name comes back; group membership
                        // is not restored.
                        it.copy(message = "${r.athlete ?: "Ребёнок"} снова в списке — в группу запишите отдельно")
                    }
                    openCard(id)
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun enrollAthlete(athleteId: String, group: Group, ignoreAge: Boolean = false) {
        // Clears any earlier conflict so a stale dialog doesn't stay up while this request runs.
        _state.update { it.copy(ageConflict = null) }
        viewModelScope.launch {
            // takeIf turns false into null, so the request carries true only when the age limit is
            // overridden.
            runCatching { api.enroll(group.id, EnrollRequest(athleteId, ignoreAge.takeIf { it })) }
                .onSuccess {
                    _state.update { it.copy(message = "Записан в «${group.name}»") }
                    openCard(athleteId)
                    refresh()
                }
                .onFailure { e ->
                    val text = e.userMessage()
                    // Отказ по возрасту — показываем диалог с возможностью записать вопреки ограничению.
                    if (text.contains("возраст", ignoreCase = true) ||
                        text.contains("года рождения", ignoreCase = true)
                    ) {
                        // Keeps the athlete, group and server text, which is enough to retry with
                        // ignoreAge = true. This depends on the message wording; any other wording
                        // shows as a plain error.
                        _state.update { it.copy(ageConflict = AgeConflict(athleteId, group, text)) }
                    } else {
                        _state.update { it.copy(error = text) }
                    }
                }
        }
    }

    fun dismissAgeConflict() {
        _state.update { it.copy(ageConflict = null) }
    }
}
