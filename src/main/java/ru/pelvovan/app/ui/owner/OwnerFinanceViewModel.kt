/*
 * Holds the owner's finance screen state in a StateFlow and loads finance data for the state's
 * from/to range through ownerFinance. Each period or date change writes the range into state first
 * and then calls refresh, which reads that range when its coroutine runs. A generation counter
 * lets only the most recent refresh write its result. Adding an expense posts it, sets a
 * confirmation message and reloads.
 */
package ru.pelvovan.app.ui.owner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.NewExpenseRequest
import ru.pelvovan.app.data.remote.addExpense
import ru.pelvovan.app.data.remote.ownerFinance
import ru.pelvovan.app.data.remote.userMessage

class OwnerFinanceViewModel(private val api: ApiService) : ViewModel() {
  /**
   * Incremented by each refresh; a response is applied only if its captured value still equals
   * this, so the last started request wins.
   */
  private var generation = 0
  private val _state = MutableStateFlow(OwnerFinanceState())
  val state: StateFlow<OwnerFinanceState> = _state.asStateFlow()

  init { refresh() }

  fun refresh() {
    val gen = ++generation
    _state.update { it.copy(loading = true, error = null) }
    viewModelScope.launch {
      val s = _state.value
      // Results of superseded requests are ignored.
      runCatching { api.ownerFinance(s.from, s.to) }
        .onSuccess { fin -> if (gen == generation) _state.update { it.copy(loading = false, data = fin) } }
        .onFailure { e -> if (gen == generation) _state.update { it.copy(loading = false, error = e.userMessage()) } }
    }
  }

  fun choosePeriod(period: FinancePeriod) {
    val today = today()
    val (from, to) = when (period) {
      FinancePeriod.Month -> "" to ""
      // Quarter starts on the first day of the month two months back, via shiftMonth on the
      // yyyy-MM prefix, and ends today.
      FinancePeriod.Quarter -> "${shiftMonth(today.take(7), -2)}-01" to today
      FinancePeriod.Year -> "${today.take(4)}-01-01" to today
      // Custom keeps an already chosen range, filling a blank start with the first of the current
      // month and a blank end with today.
      FinancePeriod.Custom -> _state.value.from.ifBlank { "${today.take(7)}-01" } to _state.value.to.ifBlank { today }
    }
    _state.update { it.copy(period = period, from = from, to = to) }
    refresh()
  }

  fun setFrom(value: String) { _state.update { it.copy(period = FinancePeriod.Custom, from = value) }; refresh() }
  fun setTo(value: String) { _state.update { it.copy(period = FinancePeriod.Custom, to = value) }; refresh() }

  fun addExpense(categoryId: String, amount: Double, spentOn: String, coachId: String?, comment: String) {
    viewModelScope.launch {
      runCatching {
        api.addExpense(
          NewExpenseRequest(
            category = categoryId,
            amount = amount,
            date = spentOn.ifBlank { null },
            coachUserId = coachId,
            comment = comment.trim().ifBlank { null },
          ),
        )
      }
        .onSuccess {
          // toLong truncates, so an amount of 1500.75 is shown as money(1500).
          _state.update { s -> s.copy(message = "Расход внесён: ${money(amount.toLong())}") }
          refresh()
        }
        .onFailure { e -> _state.update { s -> s.copy(error = e.userMessage()) } }
    }
  }

  fun clearMessage() = _state.update { it.copy(message = null, error = null) }
}
