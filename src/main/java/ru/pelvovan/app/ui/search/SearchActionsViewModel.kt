package ru.pelvovan.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SearchTarget
import ru.pelvovan.app.data.remote.resetUserPassword
import ru.pelvovan.app.data.remote.userMessage

/**
 * Окно действий над найденной учёткой: сброс пароля и замена номера для входа.
 */
class SearchActionsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(SearchActionState())
    val state: StateFlow<SearchActionState> = _state.asStateFlow()

    /** Открыть окно на цели, попавшей в поиск. Повтор при незакрытом флоу игнорируется. */
    fun start(target: SearchTarget, phone: String?) {
        // A password left in temp blocks reopening until close clears it.
        if (_state.value.temp != null || _state.value.busy) return
        _state.value = SearchActionState(target = target, phone = phone.orEmpty())
    }

    /** Закрыть окно; во время запроса не закрывается. Итог смены номера сохраняется. */
    fun close() {
        if (_state.value.busy) return
        // A fresh state drops target, phone and error, but keeps the phone-change result so it is
        // still shown after the window closes.
        _state.value = SearchActionState(changed = _state.value.changed)
    }

    /** Сбросить итог смены номера после показа. */
    fun consumeChanged() = _state.update { it.copy(changed = null) }

    fun reset() {
        val target = _state.value.target ?: return
        val id = target.id ?: return
        if (_state.value.busy) return
        // Setting busy before launching blocks a second tap until the request ends. Clearing error
        // hides the previous one.
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            runCatching { api.resetUserPassword(id) }
                .onSuccess { result -> _state.update { it.copy(busy = false, temp = result) } }
                .onFailure { error ->
                    val message = error.userMessage()
                    _state.update { it.copy(busy = false, error = message) }
                }
        }
    }

    fun changePhone(phone: String) {
        val target = _state.value.target ?: return
        val id = target.id ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            runCatching { api.changeLoginPhone(id, phone) }
                .onSuccess { result ->
                    val saved = result.phone.ifBlank { phone }
                    // Suffix example: ". Освобождён у пустой учётки Иван." It falls back to the
                    // formatted phone, then to no name. It is empty when nothing was released.
                    val freed = result.released
                        ?.let { account ->
                            val who = account.name?.takeIf(String::isNotBlank)
                                ?: account.phone.takeIf(String::isNotBlank)?.let(::formatPhone)
                            ". Освобождён у пустой учётки${who?.let { " $it" }.orEmpty()}."
                        }
                        .orEmpty()
                    // Закрываем окно, итог передаётся через changed.
                    _state.value = SearchActionState(
                        changed = PhoneChanged(
                            message = "Номер для входа изменён: ${formatPhone(saved)}. Пароль прежний$freed",
                            phone = saved,
                        ),
                    )
                }
                .onFailure { error ->
                    val message = error.userMessage()
                    // On failure the window stays open with the message, and busy is cleared so
                    // the user can retry.
                    _state.update { it.copy(busy = false, error = message) }
                }
        }
    }
}
