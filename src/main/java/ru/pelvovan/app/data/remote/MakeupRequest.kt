/*
 * Body linking an athlete, a makeup credit and a session; all three ids are required snake_case
 * keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MakeupRequest(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("credit_id") val creditId: String,
    @SerialName("session_id") val sessionId: String,
)
