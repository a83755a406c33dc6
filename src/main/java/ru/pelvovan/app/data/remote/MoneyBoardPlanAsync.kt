/*
 * Returns the first plan item, or null when the list is empty or the call throws.
 */
package ru.pelvovan.app.data.remote

internal suspend fun moneyBoardPlanAsync(service: ApiService): PlanItem? =
    runCatching { service.plans().items.firstOrNull() }.getOrNull()
