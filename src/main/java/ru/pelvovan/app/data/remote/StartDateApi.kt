/*
 * Extension functions on ApiService read and change an athlete's start date through its Ktor
 * client, turning each response body into StartDateFacts or StartDateDone.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/** GET staff/athletes/{athleteId}/start-date. */
suspend fun ApiService.athleteStartDate(athleteId: String): StartDateFacts =
    client.get("staff/athletes/$athleteId/start-date").body()

/** POST staff/athletes/{athleteId}/start-date с телом [body]. */
suspend fun ApiService.changeStartDate(athleteId: String, body: StartDateRequest): StartDateDone =
    client.post("staff/athletes/$athleteId/start-date") {
        // The body is passed as an object, so how it is encoded depends on the client's
        // configuration.
        setBody(body)
    }.body()
