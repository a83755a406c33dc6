package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.linkFamily
import ru.pelvovan.app.data.remote.unlinkFamily
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())

    fun linkFamily(athleteId: String, userId: String, withUser: ClientRow) {
        viewModelScope.launch {
            // Any exception from the call is caught and shown as error; info, the card and the
            // list change only after the server accepts the link.
            runCatching { api.linkFamily(userId, withUser.id) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            info = "Одна семья с ${clientTitle(withUser)}",
                        )
                    }
                    // The card to reopen is keyed by athleteId, which may differ from the userId
                    // being linked.
                    openCard(athleteId)
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun unlinkFamily(athleteId: String, userId: String) {
        viewModelScope.launch {
            // Only userId is sent here; on failure the card and list are left as they were.
            runCatching { api.unlinkFamily(userId) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            info = "Семья разъединена",
                        )
                    }
                    openCard(athleteId)
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

}
