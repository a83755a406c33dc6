/*
 * Returns the unmatched payment items, falling back to an empty list whenever the call throws.
 */
package ru.pelvovan.app.data.remote

internal suspend fun moneyBoardUnmatchedAsync(service: ApiService): List<MoneyUnmatched> =
    runCatching { service.unmatchedPayments().items }.getOrElse { emptyList() }
