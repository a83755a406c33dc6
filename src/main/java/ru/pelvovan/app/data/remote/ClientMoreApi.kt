package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

/**
 * athleteId is placed into the path as given.
 */
suspend fun ApiService.recalcOffers(athleteId: String): RecalcOffers =
    client.get("certificates/recalc/$athleteId").body()

// "to" is sent only when it is present and not blank
suspend fun ApiService.certificateEstimate(
    athleteId: String,
    from: String,
    to: String? = null
): CertEstimate = client.get("certificates/estimate/$athleteId") {
    // Unlike "to", "from" is always sent, even when blank.
    parameter("from", from)
    if (!to.isNullOrBlank()) parameter("to", to)
}.body()
