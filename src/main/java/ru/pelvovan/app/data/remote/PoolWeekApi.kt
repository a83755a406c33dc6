/*
 * Adds two GET calls to ApiService that fetch pool schedule data and decode each response body
 * into its response type.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

suspend fun ApiService.poolScheduleWeek(from: String? = null): PoolWeekResponse =
    client.get("dashboard/pool-schedule/week") {
        // A null or blank from sends no from parameter at all, rather than an empty one.
        if (!from.isNullOrBlank()) parameter("from", from)
    }.body<PoolWeekResponse>()

suspend fun ApiService.poolLanes(day: String): PoolLanesResponse =
    client.get("dashboard/pool-lanes") {
        parameter("day", day)
    }.body<PoolLanesResponse>()
