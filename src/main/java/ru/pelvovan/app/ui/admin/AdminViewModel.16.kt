package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.EnrollRequest
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(
    private val api: ApiService,
) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())

    fun expel(member: GroupMember) {
        // The group is read once, before launching, so the request and the reload target the group
        // open at tap time. With no open group the call does nothing.
        val openGroup = _state.value.openGroup ?: return
        viewModelScope.launch {
            runCatching { api.expel(openGroup.id, member.id) }
                .onSuccess {
                    _state.update { it.copy(notice = "${member.name} больше не в группе") }
                    // Reloads that captured group's members so the expelled athlete disappears,
                    // then refreshes the overall list.
                    openGroup(openGroup)
                    refresh()
                }
                .onFailure { e ->
                    _state.update { it.copy(lastActionError = e.userMessage()) }
                }
        }
    }

    fun enroll(
        athleteId: String,
        ignoreAge: Boolean = false,
    ) {
        // The target group is fixed here, as in expel.
        val openGroup = _state.value.openGroup ?: return
        viewModelScope.launch {
            runCatching {
                // The age override is only sent when it is set
                api.enroll(openGroup.id, EnrollRequest(athleteId, if (ignoreAge) true else null))
            }
                .onSuccess {
                    _state.update { it.copy(notice = "Записан в «${openGroup.name}»") }
                    openGroup(openGroup)
                    refresh()
                }
                .onFailure { e ->
                    _state.update { it.copy(lastActionError = e.userMessage()) }
                }
        }
    }
}
