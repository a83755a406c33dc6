package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.athleteFirstMonth
import ru.pelvovan.app.data.remote.athleteStartDate
import ru.pelvovan.app.data.remote.userMessage

/**
 * The heavy tail of opening an athlete: the card, then — independently,
 * so each line can fail on its own — the start date and the facts of the
 * first month. The request id is checked after each call, so a response
 * for an athlete that is no longer open is dropped.
 */
internal suspend fun AdminViewModel.openCardLoad(request: Int, athleteId: String) {
    val result = runCatching { api.athleteCard(athleteId) }
    // Checked before touching state, so a slow reply for an athlete closed meanwhile cannot
    // overwrite the card now open.
    if (request != cardRequest) return
    result
        .onSuccess { card -> _state.update { it.copy(card = card, cardLoading = false) } }
        .onFailure { exception -> _state.update { it.copy(cardLoading = false, message = exception.userMessage()) } }
    val card = result.getOrNull() ?: return
    // No groups — nothing to ask the dates about.
    if (card.groups.isEmpty()) return
    // A failed start date becomes null and leaves start untouched; the first-month facts are still
    // requested.
    val start = runCatching { api.athleteStartDate(athleteId) }.getOrNull()
    if (request != cardRequest) return
    if (start != null) _state.update { it.copy(cardStartDate = start) }
    // Failure here ends silently, with no message.
    val facts = runCatching { api.athleteFirstMonth(athleteId) }.getOrNull() ?: return
    if (request != cardRequest) return
    _state.update { it.copy(cardFirstMonth = facts) }
}
