/*
 * Fetches one athlete's first-month facts for a card, then opens the past-months dialog or closes
 * it with a notice. The ticket check after the call drops replies to superseded requests; raising
 * firstMonthTicket when the dialog ends makes replies still carrying the old ticket stale.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.athleteFirstMonth
import ru.pelvovan.app.data.remote.firstMonthUnsupported
import ru.pelvovan.app.data.remote.userMessage

/**
 * Открываем диалог выставления прошлых месяцев с КАРТОЧКИ ученика: берём
 * данные только этого ученика. Если пробелов нет — диалог не открываем,
 * а сообщаем, что квитанции уже есть.
 */
internal suspend fun AdminViewModel.askCardFirstMonthTask(
    ticket: Int,
    card: FirstMonthTarget.Card,
) {
    val result = runCatching { api.athleteFirstMonth(card.athleteId) }
    // Ответ на устаревший запрос игнорируем.
    if (ticket != firstMonthTicket) return
    // An empty firstMonthGaps result means no month lacks a receipt, so no dialog opens; the facts
    // still go to cardFirstMonth.
    result.onSuccess { facts ->
        if (firstMonthGaps(facts).isEmpty()) {
            firstMonthTicket += 1
            _state.update {
                it.copy(
                    firstMonth = null,
                    cardFirstMonth = facts,
                    message = "${card.name}: квитанции за прошлые месяцы учебного года уже есть",
                )
            }
        } else {
            _state.update {
                it.copy(
                    cardFirstMonth = facts,
                    firstMonth = FirstMonthAsk(card, facts),
                )
            }
        }
    }
    result.onFailure { e ->
        firstMonthTicket += 1
        // A server without first-month support gets a fixed hint; other errors show their
        // userMessage text.
        val why = if (e.firstMonthUnsupported()) {
            "Сервер ещё не умеет выставлять прошлые месяцы — поправьте в «Квитанциях»"
        } else {
            e.userMessage()
        }
        _state.update {
            it.copy(
                firstMonth = null,
                error = why,
            )
        }
    }
}
