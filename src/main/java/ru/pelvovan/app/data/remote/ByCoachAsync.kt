/*
 * Fetches per-coach finance items for the from–to range, returning an empty list whenever the call
 * throws.
 */
package ru.pelvovan.app.data.remote

suspend fun byCoachAsync(service: ApiService, from: String, to: String): List<CoachMoney> =
    runCatching { service.financeByCoach(from, to).items }.getOrElse { emptyList() }
