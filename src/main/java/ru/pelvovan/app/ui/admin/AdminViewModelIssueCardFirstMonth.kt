/*
 * Issues an athlete's first month from their card and updates the UI with the result. After the
 * API call it compares the ticket with firstMonthTicket. An attempt that is no longer current
 * leaves the open choice window untouched. A current success bumps the ticket and closes the
 * window.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update

import ru.pelvovan.app.data.remote.issueFirstMonth
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.userMessage

/**
 * ticket — номер попытки на момент запуска: если он всё ещё текущий,
 * окно выбора закрывается при успехе и показывает ошибку при неудаче.
 */
internal suspend fun AdminViewModel.issueCardFirstMonth(
    ticket: Int,
    card: FirstMonthTarget.Card,
    choice: FirstMonthChoice,
) {
    val outcome = runCatching { api.issueFirstMonth(card.athleteId, choice) }
    // Read after the suspend call returns, so any newer attempt started meanwhile makes this one
    // stale.
    val sameAttempt = ticket == firstMonthTicket
    outcome.onSuccess { issued ->
        if (sameAttempt) firstMonthTicket++
        _state.update { s ->
            s.copy(
                firstMonth = if (sameAttempt) null else s.firstMonth,
                message = "${card.name}: ${issued.firstMonthDone().replaceFirstChar { c -> c.lowercase() }}",
            )
        }
        // The card is reopened only if the same athlete is still shown, so its data refreshes.
        if (_state.value.card?.athlete?.id == card.athleteId) openCard(card.athleteId)
    }.onFailure { e ->
        val why = e.userMessage()
        _state.update { s ->
            if (sameAttempt) {
                s.copy(firstMonth = s.firstMonth?.copy(busy = false, error = why))
            } else {
                // A failed stale attempt goes to the general error instead of the newer window.
                s.copy(error = why)
            }
        }
    }
}
