package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())

    fun loadCoaches() {
        viewModelScope.launch {
            // Failure leaves the previous coaches list untouched and only sets error.
            runCatching { api.staff().items.filter { "coach" in it.roles } }
                .onSuccess { list -> _state.update { it.copy(coaches = list) } }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun closeNewGroup() = _state.update { it.copy(newGroup = null) }

    /**
     * With no new-group form open, change is never called and newGroup stays null.
     */
    fun editNewGroup(change: (NewGroupForm) -> NewGroupForm) =
        _state.update { s -> s.copy(newGroup = s.newGroup?.let(change)) }

}
