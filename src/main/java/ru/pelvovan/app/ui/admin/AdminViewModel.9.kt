package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.StartDateRequest
import ru.pelvovan.app.data.remote.changeStartDate
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel : ViewModel() {
    private val api: ApiService = ServiceLocator.api
    private val _state = MutableStateFlow(AdminState())

    private var firstMonthTicket: Int = 0

    /** Save the chosen first start date with the given amounts. Does nothing when no start-date
     * dialog is open or a save is already running. On success the dialog closes, a done note is
     * shown, and the open card reloads if it belongs to this athlete. A failure shows as inline
     * text and leaves the dialog open. */
    fun saveStartDate(date: String, amounts: Map<String, Double>) {
        // The request is captured now, so the response still uses it after startDateAsk is
        // cleared.
        val ask = _state.value.startDateAsk ?: return
        // Blocks a second submit while the first is running.
        if (_state.value.startDateBusy) return
        // Clears the previous error so a retry starts clean.
        _state.update { it.copy(startDateBusy = true, startDateError = null) }
        viewModelScope.launch {
            runCatching {
                changeStartDate(api, ask.athleteId, StartDateRequest(date, amounts))
            }.onSuccess { done ->
                _state.update {
                    it.copy(
                        // Take the facts from the response, falling back to the current ones.
                        cardStartDate = done.facts ?: it.cardStartDate,
                        startDateBusy = false,
                        startDateAsk = null,
                        startDateDoneNote = startDateDoneWords(ask.child, done),
                    )
                }
                // The state is checked after the update, and only a card still open for this
                // athlete is reloaded.
                if (_state.value.card?.athlete?.id == ask.athleteId) openCard(ask.athleteId)
            }.onFailure { e ->
                _state.update { it.copy(startDateBusy = false, startDateError = userMessage(e)) }
            }
        }
    }

    /** Close the start-date dialog, unless a save is still running. */
    fun closeStartDate() {
        if (_state.value.startDateBusy) return
        _state.update { it.copy(startDateAsk = null, startDateError = null) }
    }

    /** Marks the first-month dialog busy, then issues [choice] for the card in the background. */
    private fun issueCardFirstMonth(target: FirstMonthTarget.Card, choice: FirstMonthChoice) {
        // The ticket is read here, before the launch, so the background call carries the value
        // current when this choice was issued.
        val ticket = firstMonthTicket
        // If firstMonth is null it stays null, and only the request is sent.
        _state.update { it.copy(firstMonth = it.firstMonth?.copy(busy = true, error = null)) }
        viewModelScope.launch {
            issueFirstMonth(ticket, target, choice)
        }
    }
}
