/*
 * Keeps the coach calendar screen's state in one StateFlow and updates it from ApiService calls.
 * load fetches the coach's calendar and, when it has no link, first tries to issue one. Every
 * change goes through act, which refuses to start while another action is running, then refetches
 * the calendar and sets a message. Messages stay in state until clearMessage resets them.
 */
package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.addCoachBusyCalendar
import ru.pelvovan.app.data.remote.issueCoachCalendarLink
import ru.pelvovan.app.data.remote.myCoachCalendar
import ru.pelvovan.app.data.remote.removeCoachBusyCalendar
import ru.pelvovan.app.data.remote.setCoachOverBusy
import ru.pelvovan.app.data.remote.syncCoachBusyCalendar
import ru.pelvovan.app.data.remote.userMessage

class CoachCalendarViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(CoachCalendarState())
    val state: StateFlow<CoachCalendarState> = _state.asStateFlow()

    fun load() {
        _state.update { it.copy(loading = true, loadFailed = false) }
        viewModelScope.launch {
            runCatching {
                var t = api.myCoachCalendar()
                // No link yet: try to issue one, then reload.
                if (t.link == null) {
                    // A failed issue is ignored; the reload below still runs, and its result is
                    // kept even if the link is still null.
                    runCatching { api.issueCoachCalendarLink() }
                    t = api.myCoachCalendar()
                }
                t
            }
                .onSuccess { t -> _state.update { it.copy(loading = false, data = t) } }
                .onFailure { e -> _state.update { it.copy(loading = false, loadFailed = it.data == null, message = e.userMessage()) } }
        }
    }

    fun editUrl(value: String) = _state.update { it.copy(url = value.take(2000)) }

    /**
     * call returns the message to show; when it returns null, done is shown instead.
     */
    private fun act(done: String?, call: suspend () -> String?) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { call() }.fold(
                onSuccess = { said ->
                    val t = runCatching { api.myCoachCalendar() }.getOrNull()
                    _state.update { it.copy(data = t ?: it.data, busy = false, message = said ?: done) }
                },
                onFailure = { e -> _state.update { it.copy(busy = false, message = e.userMessage().ifBlank { "Не получилось — попробуйте ещё раз" }) } },
            )
        }
    }

    fun add() {
        val link = _state.value.url.trim()
        if (link.isEmpty()) { _state.update { it.copy(message = "Вставьте ссылку из другого календаря") }; return }
        act(null) {
            val t = api.addCoachBusyCalendar(link)
            // The field is cleared only after the add call returns, so a failed add keeps the
            // typed link.
            _state.update { it.copy(url = "") }
            // Status "error" means the calendar was attached but could not be read, and lastError
            // is added to the message.
            if (t.status == "error") "Подключён, но не читается: ${t.lastError ?: "ошибка"}" else "Календарь подключён"
        }
    }

    fun remove(id: String) = act("Календарь убран") { api.removeCoachBusyCalendar(id); null }

    fun sync(id: String) = act(null) {
        val t = api.syncCoachBusyCalendar(id)
        if (t.status == "error") "Не читается: ${t.lastError ?: "ошибка"}" else "Календарь прочитан"
    }

    fun reissue() = act("Новая ссылка готова — замените её в другом календаре") { api.issueCoachCalendarLink(); null }

    fun setOverBusy(allow: Boolean) = act(
        if (allow) "Бассейн может ставить тренировки поверх вашей занятости" else "Бассейн не будет ставить тренировки на ваши занятые часы",
    ) { api.setCoachOverBusy(allow); null }

    fun clearMessage() = _state.update { it.copy(message = null) }

    fun copied() = _state.update { it.copy(message = "Ссылка скопирована") }
}
