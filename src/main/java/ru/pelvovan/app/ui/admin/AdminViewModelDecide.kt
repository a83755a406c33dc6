/*
 * Records an admin's decision on a pool request by calling one of three API methods. On success it
 * adds a row to the session's decided list, picks a status message and reloads the data. On
 * failure it passes the error to decisionFailed. The first-month result from a signup approval
 * feeds both firstMonthFailure and the message tail.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update

import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.DecisionRequest
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.SignupDecision
import ru.pelvovan.app.data.remote.approveSignup

internal suspend fun AdminViewModel.decide(
    approved: Boolean,
    firstMonth: FirstMonthChoice?,
    request: PoolRequest,
    note: String?,
    twin: String?,
    amount: Int?,
    split: DisputeAgreement?,
) {
    // Исход первого месяца есть только у одобрения с выбранным способом
    val outcome = runCatching {
        // Branch order matters: an approval with a first-month choice uses approveSignup, any
        // other approval uses approveRequest, and a rejection sends only the note, ignoring
        // amount, twin and split.
        when {
            approved && firstMonth != null -> {
                val issued = api.approveSignup(
                    request.id,
                    SignupDecision(
                        note = note,
                        firstMonth = firstMonth,
                        parent = twin,
                    ),
                )
                issued.firstMonth
            }
            approved -> {
                // This is the only branch that forwards amount and the split fields; with split
                // null, all three split fields go out as null.
                api.approveRequest(request.id, DecisionRequest(message = note, amount = amount, parent = twin, splitDebts = split?.debts, splitMonths = split?.months, splitNext = split?.next))
                null
            }
            else -> {
                api.rejectRequest(request.id, DecisionRequest(message = note))
                null
            }
        }
    }
    // issued is null for the two branches that do not use approveSignup. When firstMonthFailure
    // returns null, the previous firstMonthFailed is kept rather than cleared.
    outcome.onSuccess { issued ->
        _state.update { s ->
            s.copy(
                decidedNow = s.decidedNow + DecidedRow(
                    request.who, kindShort(request.kind),
                    if (approved) "одобрено" else "отклонено", approved,
                ),
                firstMonthFailed = firstMonthFailure(request, issued) ?: s.firstMonthFailed,
                message = when {
                    // The coach-specific rejection must come before the general one; for approvals
                    // a non-null amount, e.g. 1500, shows the agreed-sum text instead of the
                    // first-month tail.
                    !approved && request.byCoach ->
                        "Отклонено. Тренер увидит причину и передаст маме."
                    !approved -> "Отклонено. Клиент увидит причину в сообщениях."
                    amount != null -> "Согласовано: ${money(amount.toLong())} — новая квитанция у клиента"
                    else -> "Одобрено. Клиент получит уведомление." + firstMonthTail(issued)
                },
            )
        }
        refresh()
        // The archive is reloaded only in archive mode, after the main refresh.
        if (_state.value.archiveMode) loadArchive()
    }.onFailure { e ->
        // Повтор предлагаем только для одобрения, где twin ещё не выбран
        decisionFailed(e, if (approved && twin == null) TwinRetry(request, note, firstMonth) else null)
    }
}
