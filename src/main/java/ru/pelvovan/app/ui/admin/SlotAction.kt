package ru.pelvovan.app.ui.admin

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.userMessage

/** Shared shape for slot-scoped mutations: runs [block] to get a status line, then refreshes the group list in place (rather than pushing/popping the route) so the open slot card reflects the change the moment the call lands. The refreshed open group is the one in the returned list whose id matches [groupId]; a missing match leaves the detail at its last-known snapshot. A failed refresh is ignored; a failed [block] shows its error message instead. */
internal fun AdminViewModel.slotAction(groupId: String?, block: suspend () -> String?) {
    viewModelScope.launch {
        // A null status from block writes null to infoMessage, clearing any earlier line.
        runCatching { block() }
            .onSuccess { msg ->
                _state.update { it.copy(infoMessage = msg) }
                // Runs only once block has succeeded; if the refresh throws, the status line still
                // shows and the group list stays as it was.
                runCatching { api.groups().items }
                    .onSuccess { slots ->
                        _state.update { st -> st.copy(groups = slots, openGroup = slots.find { it.id == groupId } ?: st.openGroup) }
                    }
            }
            .onFailure { e -> _state.update { it.copy(errorMessage = e.userMessage()) } }
    }
}
