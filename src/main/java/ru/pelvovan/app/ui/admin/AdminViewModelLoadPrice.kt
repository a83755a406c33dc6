package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update

/**
 * Расчёт стоимости цикла. Дедуплицируется по [priceRequest]: ответ на устаревший
 * запрос отбрасывается. При ошибке стоимость сбрасывается.
 */
internal suspend fun AdminViewModel.loadPrice(
    request: Int,
    athleteId: String,
    months: Int,
    validFrom: String?,
) {
    val result = runCatching { api.subscriptionPrice(athleteId, months, validFrom) }
    // Checked after the call returns, so a late answer to an older request never overwrites a
    // newer request's price.
    if (request != priceRequest) return
    result
        .onSuccess { price -> _state.update { it.copy(price = price, priceLoading = false) } }
        .onFailure { _state.update { it.copy(price = null, priceLoading = false) } }
}
