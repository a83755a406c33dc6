package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.IssueSubscriptionRequest
import ru.pelvovan.app.data.remote.changeLoginPhone
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())
    fun closeTempPassword() {
        _state.update { it.copy(tempPass = null) }
    }
    /**
     * Admin changes a client's login phone for [userId]. On success the card is re-opened and a notice
     * shows the new number (the password stays the same); if the number was taken from an empty account,
     * the notice says so. A failure is shown inline in the dialog. No-op while a request is already in flight.
     */
    fun changeLoginPhone(athleteId: String, userId: String, phone: String, onDone: () -> Unit) {
        // Blocks double submission: the flag is set synchronously before the coroutine starts and
        // is cleared on both success and failure.
        if (_state.value.changingLoginPhone) return
        _state.update { it.copy(changingLoginPhone = true, loginPhoneError = null) }
        viewModelScope.launch {
            runCatching { api.changeLoginPhone(userId, phone) }
                .onSuccess { resp ->
                    val shownPhone = formatPhone(resp.phone.ifBlank { phone })
                    // Empty unless the response reports a released account; that account is named
                    // by name, else its formatted phone, else not at all.
                    val freedNote = resp.released?.let { r ->
                        val who = r.name?.takeIf { it.isNotBlank() } ?: r.phone.takeIf { it.isNotBlank() }?.let(::formatPhone)
                        ". Освобождён у пустой учётки" + (who?.let { " $it" } ?: "") + "."
                    }.orEmpty()
                    _state.update {
                        it.copy(
                            changingLoginPhone = false,
                            toast = "Номер для входа изменён: $shownPhone. Пароль прежний$freedNote",
                        )
                    }
                    // The dialog is closed first, then the card and list are reloaded so they show
                    // the new number.
                    onDone()
                    openCard(athleteId)
                    refresh()
                }
                .onFailure { e ->
                    val gone = (e as? ResponseException)?.response?.status?.value == 404
                    // 404 on this new route means an older backend that doesn't ship it yet.
                    val message = userMessage(e)
                    // Only a 404 with a generic route-missing message is rewritten; a 404 carrying
                    // a specific server message is shown as is.
                    val text = if (gone && (message.startsWith("Cannot ") || message == "Не найдено"))
                        "Этот сервер ещё не умеет менять номер клиенту — ничего не изменено."
                    else message
                    _state.update { it.copy(changingLoginPhone = false, loginPhoneError = text) }
                }
        }
    }

    /** Clears the inline "change phone" error. */
    fun clearLoginPhoneError() {
        _state.update { it.copy(loginPhoneError = null) }
    }

    /** Closes the login-password dialog. */
    fun closeLoginPassword() {
        _state.update { it.copy(loginPassword = null) }
    }

    fun startPayment(member: GroupMember) {
        _state.update { it.copy(payingMember = member, payError = null) }
    }
    fun cancelPayment() = _state.update { it.copy(payingMember = null) }
    fun pay(member: GroupMember, months: Int, method: String) {
        // The payment dialog is cleared before issuing, so it never stays open while the request
        // runs.
        _state.update { it.copy(payingMember = null) }
        issue(IssueSubscriptionRequest(member.id, months, method), member.name, fromCard = false)
    }

    fun openNewClient() {
        _state.update { it.copy(form = NewClientForm()) }
        loadGroups(null)
    }
    fun closeNewClient() = _state.update { it.copy(form = null) }

    fun editForm(change: (NewClientForm) -> NewClientForm) {
        val current = _state.value.form ?: return
        val edited = change(current)
        _state.update { it.copy(form = edited) }
        // Compared against the pre-edit form; an unchanged year keeps the group choice and list.
        if (edited.year != current.year) {
            // A new year drops the chosen group and the group list; the list is reloaded for the valid year.
            _state.update { it.copy(form = it.form?.copy(groupId = null, groups = emptyList())) }
            // An invalid year loads with null, as a fresh form does.
            loadGroups(edited.year.toIntOrNull()?.takeIf { edited.yearValid })
        }
    }

}
