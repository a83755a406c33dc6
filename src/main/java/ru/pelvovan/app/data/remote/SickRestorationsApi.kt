/*
 * Builds a GET request to certificates/sick-decisions with a period query parameter, plus group_id
 * when one is given, and deserializes the response body as SickDecisionsResponse.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

const val SICK_PERIOD_MONTH: String = "month"
const val SICK_PERIOD_PREV_MONTH: String = "prev_month"
const val SICK_PERIOD_YEAR: String = "year"

/**
 * GET certificates/sick-decisions?period=...&group_id=...
 *
 * group_id передаётся только если задан.
 */
suspend fun ApiService.sickDecisions(
    period: String,
    groupId: String?,
): SickDecisionsResponse = client
    .get("certificates/sick-decisions") {
        // The period string is sent unchanged, with no check that it is one of the constants
        // above.
        parameter("period", period)
        if (groupId != null) parameter("group_id", groupId)
    }
    .body()
