package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.firstMonthUnsupported
import ru.pelvovan.app.data.remote.requestFirstMonth
import ru.pelvovan.app.data.remote.userMessage

/**
 * Runs the first-month check for a sign-up approval.
 *
 *  - succeeds → parks [AdminState.firstMonthAsk] with the returned facts, dated from their start date;
 *  - fails with the firstMonthUnsupported sentinel → when [confirmed], approves as before;
 *    otherwise arms the [AdminState.firstMonthTarget] fallback;
 *  - fails with anything else → shows the error's user message.
 *
 * A result whose [ticket] no longer matches the current one is dropped.
 */
internal suspend fun AdminViewModel.runFirstMonthRequest(
    ticket: Int, request: PoolRequest, familyUserId: String?, target: FirstMonthTarget.Approve, confirmed: Boolean,
) {
    val result = runCatching { api.requestFirstMonth(request.id, familyUserId) }
    // Checked after the call returns, because a newer request may have bumped the ticket
    // meanwhile. Stale failures are dropped too, so an old error never replaces newer state.
    if (ticket != firstMonthTicket) return // stale result
    result.onSuccess { facts ->
        _state.update { it.copy(firstMonth = FirstMonthAsk(target, facts, dialogDate = facts.startDate)) }
    }.onFailure { e ->
        // Invalidate this request and clear any parked ask before falling back or reporting.
        firstMonthTicket++
        _state.update { it.copy(firstMonth = null) }
        if (e.firstMonthUnsupported()) {
            // With confirmation already given, approval goes ahead directly instead of parking the
            // target in state.
            if (confirmed) approveAsBefore(target) else _state.update { s -> s.copy(firstMonthOldServer = target) }
        } else _state.update { s -> s.copy(error = e.userMessage()) }
    }
}
