/*
 * Keeps the login screen state and a separate forgot-password dialog state, each as a private
 * MutableStateFlow exposed read-only. Login takes the phone and password from the state, calls the
 * API, saves the returned tokens, sends the push token and then reports through a callback whether
 * the password is the default one. The dialog works in two stages: the first sends phone and
 * e-mail, and the second adds passport and birth date. Each send is tagged with the forgotOpened
 * counter, so replies that arrive after the dialog was reopened or closed are dropped. At creation
 * the saved server is forced back to DEFAULT.
 */
package ru.pelvovan.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.push.sendPushToken
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.LoginRequest
import ru.pelvovan.app.data.remote.ServerChoice
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.settings.emailLooksValid

class AuthViewModel(
    private val api: ApiService,
    private val session: SessionStore,
) : ViewModel() {

    private val _state = MutableStateFlow(AuthState())

    init {
        // Если сохранён не сервер по умолчанию — переключаемся на DEFAULT
        viewModelScope.launch {
            // switchServer runs only when the saved key differs from DEFAULT, but the state's
            // server field is set to DEFAULT in every case.
            val saved = ServerChoice.byKey(session.server())
            if (saved != ServerChoice.DEFAULT) session.switchServer(ServerChoice.DEFAULT)
            _state.update { it.copy(server = ServerChoice.DEFAULT) }
        }
    }

    val state: StateFlow<AuthState> = _state.asStateFlow()

    private val _forgot = MutableStateFlow(ForgotUi())
    val forgot: StateFlow<ForgotUi> = _forgot.asStateFlow()

    // Счётчик открытий окна: запросы окна помнят его номер и пишут
    // в состояние, только если окно с тех пор не открывали и не закрывали.
    private var forgotOpened = 0

    fun onPhone(value: String) = _state.update {
        it.copy(
            phone = value,
            error = null,
        )
    }
    fun onPassword(value: String) =
        _state.update { it.copy(password = value, error = null) }

    /** Открыть окно: подставляем номер со входа, чистим всё остальное. */
    fun openForgot() {
        // Bumping the counter discards any request still in flight. For example, a send made while
        // the counter was 1 sees 2 after a reopen, and its reply is ignored.
        forgotOpened++
        _forgot.value = ForgotUi(phone = _state.value.phone)
    }

    fun closeForgot() {
        // Уход из окна — это тоже переход: все его запросы теряют смысл.
        forgotOpened++
        _forgot.value = ForgotUi()
    }

    fun onForgotPhone(value: String) =
        _forgot.update {
            it.copy(
                phone = value,
                response = null,
                error = null,
            )
        }

    fun onForgotEmail(value: String) = _forgot.update {
        it.copy(
            email = value,
            emailInvalid = false,
            response = null,
            error = null,
        )
    }

    fun onForgotPassport(value: String) = _forgot.update {
        it.copy(
            passport = value.filter { c -> c.isDigit() }.take(10),
            response = null, error = null,
        )
    }

    fun onForgotBirth(value: String) = _forgot.update {
        it.copy(
            birth = value.filter { c -> c.isDigit() }.take(8),
            birthInvalid = false, response = null, error = null,
        )
    }

    /** Перейти ко второй ступени. */
    fun forgotVerify() = _forgot.update {
        // Switching to the second stage clears the mismatch message that sendForgot stored in
        // emailError.
        it.copy(verify = true, emailError = null, response = null, error = null)
    }

    /** Назад к первой ступени. E-mail остаётся на месте. */
    fun forgotBack() = _forgot.update {
        it.copy(verify = false, emailInvalid = false, birthInvalid = false,
            emailError = null, response = null, error = null)
    }

    fun sendForgot() {
        val f = _forgot.value
        // E-mail проверяем локально, до запроса.
        if (f.email.isBlank() || !emailLooksValid(f.email)) {
            _forgot.update { it.copy(emailInvalid = true) }
            return
        }
        // On the second stage, a birth date that birthForServer cannot convert (null) stops the
        // send and marks the field invalid.
        val birth = if (f.verify) birthForServer(f.birth) else null
        if (f.verify && birth == null) {
            _forgot.update { it.copy(birthInvalid = true) }
            return
        }
        // The first-stage request carries only phone and e-mail. The second stage adds passport
        // and the converted birth date.
        val req = if (f.verify) {
            ForgotPasswordRequest(phoneForServer(f.phone), f.email.trim(), f.passport, birth)
        } else {
            ForgotPasswordRequest(phoneForServer(f.phone), f.email.trim())
        }
        // The counter is captured before launching, so it can be compared when the reply comes
        // back.
        val opened = forgotOpened
        _forgot.update { it.copy(sending = true, response = null, error = null) }
        viewModelScope.launch {
            runCatching { api.forgotPassword(req) }
                .onSuccess { r ->
                    if (opened != forgotOpened) return@onSuccess
                    // Почта не совпала на первой ступени — переходим ко второй.
                    if (!f.verify && r.state == "email_mismatch") {
                        _forgot.update { it.copy(emailError = r.message, verify = true, sending = false) }
                    } else {
                        _forgot.update { it.copy(sending = false, response = r) }
                    }
                }
                .onFailure { e ->
                    val raw = userMessage(e, true)
                    // status is null for errors that are not ResponseException, such as network
                    // failures, so those always show raw.
                    val status = (e as? ResponseException)?.response?.status?.value
                    // Старый сервер: 404, либо 400 без русского текста в ответе.
                    val legacyServer = status == 404 ||
                        (status == 400 && !Regex("[а-яА-ЯёЁ]").containsMatchIn(raw))

                    val text = if (legacyServer)
                        "Восстановление пароля по почте пока не работает. " +
                            "Позвоните в бассейн — администратор поставит временный пароль, " +
                            "и вы смените его при входе."
                    else raw

                    // A stale reply leaves sending as it is, because the new or closed dialog has
                    // already reset the state.
                    if (opened == forgotOpened) {
                        _forgot.update {
                            it.copy(
                                sending = false,
                                error = text,
                            )
                        }
                    }
                }
        }
    }

    fun login(onDone: (passwordIsDefault: Boolean) -> Unit) {
        val s = _state.value
        // s is read before loading is set, so the request uses the phone and password as they were
        // at tap time.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                api.login(LoginRequest(phoneForServer(s.phone), s.password))
            }.onSuccess { tokens ->
                session.save(tokens)
                // Tokens are saved before the push token is sent, and onDone runs only after both.
                sendPushToken(api, tokens.role) // пуш-токен под нового пользователя
                // Only the password is cleared after success. The phone stays in the state.
                _state.update { it.copy(loading = false, password = "") }
                onDone(tokens.passwordIsDefault)
            }.onFailure { e ->
                _state.update {
                    // On failure the password is kept, so the user can retry without retyping it.
                    it.copy(loading = false, error = userMessage(e, true))
                }
            }
        }
    }
}
