/*
 * Backs the settings screen by turning each user action into one coroutine on viewModelScope that
 * calls ApiService and folds the outcome into a single SettingsState flow. Failures go to separate
 * fields (error, phoneError, passwordError, deleteError) so each form shows only its own problem.
 * Saving a profile or a password triggers refresh afterwards to reload /me. The roleSwitches
 * counter is shared by refresh and switchRole so a late /me reply cannot overwrite a newer role.
 * Logout and finishDeletion both drop queued marks and clear the session before running the
 * caller's callback.
 */
package ru.pelvovan.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.call.body
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.push.removePushToken
import ru.pelvovan.app.data.local.MarkQueue
import ru.pelvovan.app.data.remote.AccountDeleteRequest
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ChangePasswordRequest
import ru.pelvovan.app.data.remote.ProfileRequest
import ru.pelvovan.app.data.remote.ProfileSaved
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.userMessage

class SettingsViewModel(
    private val api: ApiService,
    private val session: SessionStore,
    private val marks: MarkQueue,
) : ViewModel() {
    /**
     * Only this class writes the state; the UI reads the read-only view below.
     */
    private val _state = MutableStateFlow(SettingsState())
    val state: StateFlow<SettingsState> = _state.asStateFlow()

    // Число меток, ждущих отправки.
    val pendingMarks: StateFlow<Int> =
        marks.pending
            .map { it.size }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Счётчик переключений роли: ответ /me, запрошенный до переключения, роль в сессии не меняет.
    private var roleSwitches = 0

    /**
     * Clears error and only ever resets refreshing to false, so whoever shows the spinner must set
     * the flag itself.
     */
    fun refresh() {
        _state.update { it.copy(error = null) }
        // Snapshot of the counter. For example, the snapshot is 0, then switchRole runs while /me
        // is in flight and the counter becomes 1. The reply is still stored in state, but the
        // session role is left alone.
        val switchesBefore = roleSwitches
        viewModelScope.launch {
            runCatching { api.me() }
                .onSuccess { me ->
                    _state.update { it.copy(me = me, refreshing = false) }
                    if (switchesBefore != roleSwitches) return@onSuccess
                    // Роль в сессии сверяем с ответом /me.
                    if (session.role() != me.role) session.setRole(me.role)
                }.onFailure { t ->
                    _state.update { it.copy(refreshing = false, error = userMessage(t)) }
                }
        }
    }

    fun switchRole(
        role: String,
        onSwitched: () -> Unit,
    ) {
        // Incremented before the request, so any refresh already running skips its session role
        // write.
        roleSwitches++
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { api.switchRole(role) }
                .onSuccess { r ->
                    _state.update { it.copy(me = it.me?.copy(role = r.role), busy = false) }
                    // The callback runs before the session role is written.
                    onSwitched()
                    session.setRole(r.role)
                }.onFailure { t ->
                    _state.update { it.copy(busy = false, error = userMessage(t)) }
                }
        }
    }

    fun saveProfile(
        last: String,
        first: String,
        email: String,
        phone: String? = null,
        current: String? = null,
    ) {
        // Only phoneError is cleared, because every profile failure is reported there.
        _state.update { it.copy(busy = true, phoneError = null) }
        viewModelScope.launch {
            runCatching {
                // The current password and refresh token are sent only when phone is non-null. A
                // name or e-mail change alone carries neither.
                val response =
                    api.editProfile(
                        ProfileRequest(
                            firstName = first.trim().ifBlank { null },
                            lastName = last.trim().ifBlank { null },
                            email = email.trim(),
                            phone = phone,
                            currentPassword = if (phone != null) current else null,
                            refreshToken = if (phone != null) session.refresh() else null,
                        ),
                    )
                // Тело ответа необязательно: если не разобралось, считаем его пустым.
                runCatching { response.body<ProfileSaved>() }.getOrNull()
            }.onSuccess { res ->
                val text =
                    when {
                        // If phone is null, a plain confirmation is shown. If the reply has
                        // released, the closed-account text is used. Otherwise, including when the
                        // body could not be parsed, the other-sessions text is used.
                        phone == null -> "Сохранено"
                        res?.released != null ->
                            "Номер для входа изменён. Ваша пустая учётка с этим номером закрыта."
                        else -> "Номер для входа изменён. Остальные сессии закрыты."
                    }
                _state.update {
                    it.copy(busy = false, message = text, profileSaved = true)
                }
                // Reloads /me so the displayed profile matches what the server stored.
                refresh()
            }.onFailure { t ->
                _state.update {
                    // Uses show401 = true, unlike refresh and openDeletion, so a rejected current
                    // password reaches the form.
                    it.copy(busy = false, phoneError = userMessage(t, show401 = true))
                }
            }
        }
    }

    /**
     * Resets the one-shot flag once the UI has reacted to it.
     */
    fun profileSavedShown() = _state.update { it.copy(profileSaved = false) }

    fun changePassword(
        current: String,
        next: String,
    ) {
        _state.update { it.copy(busy = true, passwordError = null) }
        viewModelScope.launch {
            runCatching {
                // The refresh token goes with the request, matching the message that the other
                // sessions are closed.
                api.changePassword(
                    ChangePasswordRequest(current = current, newPassword = next, refreshToken = session.refresh()),
                )
            }.onSuccess {
                _state.update {
                    it.copy(busy = false, message = "Пароль изменён. Остальные сессии закрыты.", passwordChanged = true)
                }
                // Reloads /me after the password change succeeds.
                refresh()
            }.onFailure { t ->
                _state.update { it.copy(busy = false, passwordError = userMessage(t, show401 = true)) }
            }
        }
    }

    fun passwordChangeShown() = _state.update { it.copy(passwordChanged = false) }

    /**
     * Steps run in order: remove the push token, end the server session, drop the marks, clear the
     * session, then call back. A failed server logout is swallowed, so the local steps still run.
     */
    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // Снимаем push-токен с устройства.
            removePushToken(api)
            // Закрыть серверную сессию, не только локальную; ошибка сети выход не прерывает.
            session.refresh()?.let { runCatching { api.logout(it) } }
            marks.forgetAll()
            session.clear()
            onDone()
        }
    }

    /**
     * A failed preview is written to the general error field, not deleteError, because the
     * deletion dialog is not open yet.
     */
    fun openDeletion() {
        _state.update { it.copy(busy = true, deleteError = null) }
        viewModelScope.launch {
            runCatching { api.deletionPreview() }
                .onSuccess { view ->
                    _state.update { it.copy(busy = false, deletion = view) }
                }.onFailure { t ->
                    _state.update { it.copy(busy = false, error = userMessage(t)) }
                }
        }
    }

    /**
     * Hides the deletion dialog together with its error.
     */
    fun closeDeletion() = _state.update { it.copy(deletion = null, deleteError = null) }

    fun deleteAccount(password: String) {
        _state.update { it.copy(busy = true, deleteError = null) }
        viewModelScope.launch {
            runCatching { api.deleteAccount(AccountDeleteRequest(password)) }
                .onSuccess { res ->
                    // Аккаунт удалён: снимаем push-токен с устройства.
                    removePushToken(api)
                    // A missing eraseAt becomes an empty string, and the dialog closes.
                    _state.update {
                        it.copy(busy = false, deletion = null, eraseAt = res.eraseAt.orEmpty())
                    }
                }.onFailure { t ->
                    _state.update { it.copy(busy = false, deleteError = userMessage(t, show401 = true)) }
                }
        }
    }

    // Очищаем локальные данные аккаунта: очередь меток и сессию.
    fun finishDeletion(onDone: () -> Unit) {
        // Same local cleanup as logout, without push-token removal or a server call.
        viewModelScope.launch {
            marks.forgetAll()
            session.clear()
            onDone()
        }
    }

    /**
     * Clears all four text fields but leaves deleteError, which closeDeletion and the deletion
     * actions reset.
     */
    fun clearMessage() =
        _state.update { it.copy(message = null, error = null, passwordError = null, phoneError = null) }
}
