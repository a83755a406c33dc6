/*
 * Holds personal-training state and runs the network calls behind it. load fetches the summary and
 * the booking overview. connect and save both go through act, which sets busy, runs one call,
 * posts a result message and, on success, calls load again so the screen shows fresh data. Errors
 * become user-facing text via userMessage: load failures go to failed, and action failures go to
 * message.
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
import ru.pelvovan.app.data.remote.PersonalBookingRequest
import ru.pelvovan.app.data.remote.connectPersonal
import ru.pelvovan.app.data.remote.disconnectPersonal
import ru.pelvovan.app.data.remote.personalOverview
import ru.pelvovan.app.data.remote.personalSummary
import ru.pelvovan.app.data.remote.poolInstant
import ru.pelvovan.app.data.remote.savePersonalBooking
import ru.pelvovan.app.data.remote.userMessage

/** Персональные тренировки: подключение «Заботы» по ключу, записи и ручная запись. */
class CoachPersonalViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(CoachPersonalState())
    val state: StateFlow<CoachPersonalState> = _state.asStateFlow()

    fun load() {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // The two calls run one after the other. If either fails, the previous summary and
            // data stay in place and only failed is set.
            runCatching { api.personalSummary() to api.personalOverview() }
                .onSuccess { (summary, data) -> _state.update { it.copy(summary = summary, data = data, failed = null) } }
                .onFailure { error -> _state.update { it.copy(failed = error.userMessage()) } }
            _state.update { it.copy(loading = false) }
        }
    }

    /** Подключить «Заботу» ключом из её кабинета; пустой ключ — отключить. */
    fun connect(key: String) = act(if (key.isBlank()) "Отключено" else "Подключено") {
        // The key is trimmed before sending; a blank key disconnects instead of connecting.
        if (key.isBlank()) api.disconnectPersonal() else api.connectPersonal(key.trim())
    }

    /** Ручная запись: новая или правка существующей ([ManualForm.id]). */
    internal fun save(form: ManualForm) {
        // poolInstant returns null when the date or time cannot be parsed. Both bounds must parse
        // before any call is made.
        val starts = poolInstant(form.date, form.start)
        val ends = poolInstant(form.date, form.end)
        if (starts == null || ends == null) { _state.update { it.copy(message = "Не разобрали дату и время") }; return }
        act("Запись сохранена") {
            // Name and note are trimmed, and a blank phone or note is sent as null. An empty or
            // non-numeric people count becomes 1, e.g. "" gives 1 and "3" gives 3.
            api.savePersonalBooking(form.id, PersonalBookingRequest(starts, ends, form.name.trim(),
                form.people.toIntOrNull() ?: 1, form.phone.ifBlank { null }, form.note.trim().ifBlank { null }))
        }
    }

    fun show(list: Boolean) { _state.update { it.copy(showList = list) } }

    fun clearMessage() { _state.update { it.copy(message = null) } }

    /**
     * Shared path for actions. busy stays true until the call ends, success posts done and reloads
     * through load, and failure puts the error text into message.
     */
    private fun act(done: String, call: suspend () -> Unit) {
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { call() }
                .onSuccess { _state.update { it.copy(message = done) }; load() }
                .onFailure { error -> _state.update { it.copy(message = error.userMessage()) } }
            _state.update { it.copy(busy = false) }
        }
    }
}
