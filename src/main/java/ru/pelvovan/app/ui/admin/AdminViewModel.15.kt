package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.NewGroupRequest
import ru.pelvovan.app.data.remote.SlotRequest
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel : ViewModel() {
    private val api = ServiceLocator.api
    private val _state = MutableStateFlow(AdminState())

    fun saveNewGroup() {
        // Nothing to save when no new-group form is open. The form is captured here, so edits made
        // while the request runs are not sent.
        val form = _state.value.newGroup ?: return
        // Marked as saving before the request starts, so the form reflects the pending call.
        _state.update { it.copy(newGroup = form.copy(saving = true)) }
        viewModelScope.launch {
            // Any failure keeps the form open with saving cleared, so it can be retried.
            runCatching {
                // A capacity that is not a whole number is sent as null.
                api.createGroup(
                    NewGroupRequest(
                        name = form.name.trim(),
                        discipline = form.discipline,
                        levels = form.years.sorted(),
                        coachId = form.coachId,
                        capacity = form.capacity.toIntOrNull(),
                        // Two distinct weekdays give 8 weeks, anything else 12.
                        horizonWeeks = if (form.slots.map { it.weekday }.distinct().size == 2) 8 else 12,
                        slots = form.slots.map { SlotRequest(it.weekday, it.time) },
                    ),
                )
            }
                .onSuccess {
                    // Clearing newGroup closes the form on success.
                    _state.update { s -> s.copy(newGroup = null, message = "Группа заведена — можно записывать") }
                    refresh()
                }
                .onFailure { e ->
                    _state.update { s ->
                        s.copy(
                            newGroup = s.newGroup?.copy(saving = false),
                            errorMessage = e.userMessage(),
                        )
                    }
                }
        }
    }

}
