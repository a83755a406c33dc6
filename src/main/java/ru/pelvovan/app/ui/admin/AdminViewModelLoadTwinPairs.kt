package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.twinPairs

/**
 * Кандидаты под слияние. Пары, помеченные разными ([markedDifferent]), скрыты
 * локально. Ответ на устаревший запрос отбрасывается по [twinPairsTicket].
 */
internal suspend fun AdminViewModel.loadTwinPairs(ticket: Int) {
    val result = runCatching { api.twinPairs() }
    // Checked after the call, so a late answer to an older load never overwrites newer pairs.
    if (ticket != twinPairsTicket) return
    // On failure the previous list stays, and only the loading flag clears.
    result
        .onSuccess { items ->
            val fresh = items.filterNot { it.key in markedDifferent }
            _state.update { it.copy(twinPairs = fresh, twinPairsLoading = false) }
        }
        .onFailure { _state.update { it.copy(twinPairsLoading = false) } }
}
