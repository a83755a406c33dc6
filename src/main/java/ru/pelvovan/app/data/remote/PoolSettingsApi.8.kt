package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody

/** Creates or updates a pool coach profile. */
suspend fun ApiService.savePoolCoach(userId: String, data: CoachProfileData): PoolOk =
    client.put("pool-settings/coaches/$userId") {
        // The profile data is wrapped in CoachProfileRequest; the bare data object is never sent.
        setBody(CoachProfileRequest(data))
    }.body()

/** Saves a coach's personal data. */
suspend fun ApiService.savePoolCoachPersonal(userId: String, body: CoachPersonalRequest): CoachPersonalSaved =
    client.put("pool-settings/coaches/$userId/personal") {
        // The request body is sent as given, with no wrapping.
        setBody(body)
    }.body()
