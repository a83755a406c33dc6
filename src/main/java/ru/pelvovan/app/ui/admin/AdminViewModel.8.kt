package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.athleteStartDate
import ru.pelvovan.app.data.remote.userMessage

class AdminViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AdminState())
    /**
     * Each open or close of the first-month form bumps this, so an id captured when a load starts
     * no longer equals the current value once the form is closed or reopened.
     */
    private var firstMonthTicket = 0

    /**
     * Подтверждение выбора «первого месяца». Для одобрения заявки форма закрывается и решение
     * отправляется (через тренера или напрямую), для карточки атлета первый месяц выдаётся.
     */
    fun confirmFirstMonth(choice: FirstMonthChoice) {
        val ask = _state.value.firstMonth ?: return
        // Пока данные формы не загружены, идёт запрос или открыт выбор — ничего не делаем.
        if (ask.busy || ask.facts == null || ask.picking != null) return
        val target = ask.target
        when (target) {
            is FirstMonthTarget.Approve -> {
                // Bump before closing so the load started for this form is outdated when the
                // decision goes out.
                firstMonthTicket++
                _state.update { it.copy(firstMonth = null) }
                if (target.request.byCoach) approveCoach(target.request, target.familyUserId, choice, target.twin)
                else decide(target.request, true, firstMonth = choice, firstMonthTwinName = target.twin)
            }
            is FirstMonthTarget.Card -> issueCardFirstMonth(target, choice)
        }
    }

    /**
     * Закрывает форму «первый месяц», если по ней сейчас не идёт запрос.
     */
    fun closeFirstMonth() {
        val ask = _state.value.firstMonth
        // While a request is running the form stays open; closing it would drop the busy state
        // mid-request.
        if (ask?.busy == true) return
        firstMonthTicket++
        _state.update { it.copy(firstMonth = null) }
    }

    /**
     * Скрывает сообщение о неудаче «первого месяца».
     */
    fun closeFirstMonthFailed() {
        _state.update { it.copy(firstMonthFailed = null) }
    }

    /**
     * Открывает форму «первый месяц» для атлета из открытой карточки и запускает загрузку данных
     * для неё.
     */
    fun askCardFirstMonth() {
        val card = _state.value.card ?: return
        firstMonthTicket++
        val id = firstMonthTicket
        // No groups gives null rather than an empty string.
        val catName = card.groups.joinToString(", ") { it.name }.ifBlank { null }
        val target = FirstMonthTarget.Card(card.athlete.id, card.athlete.name, catName, card.athlete.contactName)
        _state.update { it.copy(firstMonth = FirstMonthAsk(target = target)) }
        viewModelScope.launch { askCardFirstMonthRequest(id, this@AdminViewModel, target) }
    }

    /**
     * Запрашивает дату старта атлета из открытой карточки. Ответ применяется, только если карточка
     * этого атлета всё ещё открыта; ошибка показывается в любом случае.
     */
    fun askStartDate() {
        val card = _state.value.card ?: return
        // Blocks a second concurrent request for the start date.
        if (_state.value.startDateBusy) return

        _state.update { it.copy(startDateBusy = true, startDateError = null) }
        val id = card.athlete.id
        viewModelScope.launch {
            runCatching { api.athleteStartDate(id) }
                .onSuccess { facts ->
                    _state.update { state ->
                        if (state.card?.athlete?.id != id) state.copy(startDateBusy = false)
                        else state.copy(startDate = facts, startDateHidden = facts, startDateBusy = false)
                    }
                }
                .onFailure { e ->
                    _state.update { state ->
                        state.copy(startDateBusy = false, error = e.userMessage())
                    }
                }
        }
    }
}
