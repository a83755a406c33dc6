package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.changeAthleteOwner
import ru.pelvovan.app.data.remote.resetUserPassword
import ru.pelvovan.app.data.remote.userMessage

/** Панель администратора. */
class AdminViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(AdminState())
    val state: StateFlow<AdminState> = _state.asStateFlow()

    /**
     * Unlike resetPassword, this has no in-flight flag, so every call starts its own request.
     */
    fun changeOwner(athleteId: String, to: ClientRow) {
        viewModelScope.launch {
            runCatching { changeAthleteOwner(api, athleteId, to.id) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            notice = "Перенесён к ${clientTitle(to)}",
                        )
                    }
                    // Runs only after the server accepts the change. On failure the card and list
                    // are not reloaded.
                    openCard(athleteId); refresh()
                }.onFailure { e ->
                    _state.update { it.copy(error = e.userMessage()) }
                }
        }
    }

    /** Admin resets another user's password; the server response is kept
     *  in [AdminState.passwordReset]. Ignored while a reset is running. */
    fun resetPassword(userId: String) {
        // The flag is set before launching, so a second call made before the request finishes
        // returns here. Both outcomes clear it, so a failed reset does not block later tries.
        if (_state.value.resettingPassword) return
        _state.update { it.copy(resettingPassword = true) }
        viewModelScope.launch {
            runCatching { resetUserPassword(api, userId) }
                .onSuccess { r -> _state.update { it.copy(resettingPassword = false, passwordReset = r) } }
                .onFailure { e -> _state.update { it.copy(resettingPassword = false, error = e.userMessage()) } }
        }
    }

}
