/*
 * Holds the owner screen's state in one StateFlow and runs the staff-management actions against
 * ApiService. Each action launches in viewModelScope, wraps the network call in runCatching and
 * writes a user-facing message or error into the shared state. A successful change calls refresh
 * to reload the board and the coach list. The UI observes state and calls clearMessage once it has
 * shown a message or error. Grant and revoke share the roleBusy flag, so only one role change runs
 * at a time.
 */
package ru.pelvovan.app.ui.owner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.EditStaffRequest
import ru.pelvovan.app.data.remote.NewStaffRequest
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.data.remote.ownerBoard
import ru.pelvovan.app.data.remote.revokeUserRole
import ru.pelvovan.app.data.remote.userMessage

class OwnerViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(OwnerState())
    val state: StateFlow<OwnerState> = _state.asStateFlow()

    /**
     * Loads the board as soon as the view model is created, so the screen needs no separate first
     * call.
     */
    init { refresh() }

    fun refresh() {
        // Clears any old error before loading. Both outcomes below reset loading, so the spinner
        // cannot stay on after a failed call.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.ownerBoard() }
                .onSuccess { data ->
                    _state.update {
                        it.copy(
                            loading = false,
                            summary = data.summary,
                            staff = data.staff,
                            lanes = data.lanes,
                            groups = data.groups,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
            // Runs only after the board call has finished, in the same coroutine. If this call
            // fails, the previous coaches list stays and no error is shown.
            runCatching { api.staffCoaches().items }
                .onSuccess { items -> _state.update { it.copy(coaches = items) } }
        }
    }

    fun setCoachMark(member: StaffMember, mark: String) {
        viewModelScope.launch {
            // The mark is trimmed before sending. The message prefers the explicitly set value
            // r.own, then the computed r.mark, and falls back to a dash when both are null.
            runCatching { api.setCoachMark(member.id, mark.trim()) }
                .onSuccess { r ->
                    val msg = if (r.own != null) "Шифр в расписании: ${r.own}"
                              else "Шифр считается сам: ${r.mark ?: "—"}"
                    _state.update { it.copy(message = msg) }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun addStaff(
        roles: List<String>, last: String, first: String,
        middle: String, phone: String,
    ) {
        // Drops blank roles and duplicates while keeping their order. For example, ["", "coach",
        // "coach", "admin"] becomes ["coach", "admin"], and "coach" is sent as the primary role.
        val cleanRoles = roles.filter { it.isNotBlank() }.distinct()
        // With no usable role, the call returns without a request and without any message to the
        // user.
        if (cleanRoles.isEmpty()) return
        viewModelScope.launch {
            runCatching {
                api.addStaff(
                    NewStaffRequest(
                        phone = phoneForServer(phone),
                        last_name = last.trim(),
                        first_name = first.trim(),
                        middle_name = middle.trim().ifBlank { null },
                        role = cleanRoles.first(),
                        roles = cleanRoles,
                    )
                )
            }
                .onSuccess {
                    // Builds the name from the trimmed last and first names only, skipping blanks.
                    // With last = " Ivanov" and an empty first name, the result is "Ivanov".
                    val full = listOf(last, first).map { it.trim() }
                        .filter { it.isNotBlank() }.joinToString(" ")
                    _state.update {
                        it.copy(message = "$full добавлен. Пароль по умолчанию — попросите сменить при первом входе.")
                    }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun editStaff(
        id: String, last: String, first: String,
        middle: String, phone: String,
    ) {
        viewModelScope.launch {
            runCatching {
                api.editStaff(
                    id,
                    EditStaffRequest(
                        phone = if (phoneComplete(phone)) phoneForServer(phone) else null,
                        last_name = last.trim().ifBlank { null },
                        first_name = first.trim().ifBlank { null },
                        middle_name = middle.trim(),
                    )
                )
            }
                .onSuccess {
                    _state.update { it.copy(message = "Изменения сохранены") }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun grantRole(member: StaffMember, role: String) {
        // The check and the set happen before the launch, in the caller, so a second tap cannot
        // start another role change until one of the branches below resets roleBusy.
        if (_state.value.roleBusy) return
        _state.update { it.copy(roleBusy = true) }
        viewModelScope.launch {
            runCatching { api.addUserRole(member.id, role) }
                .onSuccess {
                    _state.update {
                        it.copy(message = "${member.name}: роль «${ownerRoleTitle(role).lowercase()}» выдана",
                                roleBusy = false)
                    }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage(), roleBusy = false) } }
        }
    }

    fun revokeRole(member: StaffMember, role: String) {
        // Same guard as grantRole; both actions share the one roleBusy flag.
        if (_state.value.roleBusy) return
        _state.update { it.copy(roleBusy = true) }
        viewModelScope.launch {
            runCatching { api.revokeUserRole(member.id, role) }
                .onSuccess {
                    _state.update {
                        it.copy(message = "${member.name}: роль «${ownerRoleTitle(role).lowercase()}» снята",
                                roleBusy = false)
                    }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage(), roleBusy = false) } }
        }
    }

    fun removeStaff(member: StaffMember) {
        viewModelScope.launch {
            runCatching { api.removeStaff(member.id) }
                .onSuccess { r ->
                    // A coach who still leads groups cannot be removed until they are handed over
                    if (!r.ok && r.reason == "has_groups") {
                        val names = r.groups.joinToString(", ") { it.name }
                        _state.update {
                            it.copy(error = "Сначала передайте группы другому тренеру: $names")
                        }
                    } else if (!r.ok) {
                        _state.update { it.copy(error = "Не удалось убрать ${member.name} из персонала") }
                    } else {
                        _state.update { it.copy(message = "${member.name} убран из персонала") }
                        refresh()
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * Clears both fields at once, so dismissing a message also clears any pending error.
     */
    fun clearMessage() = _state.update { it.copy(message = null, error = null) }
}
