/*
 * Award body: the athlete id and kind are required; session, reason, tier and note are optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GiveAwardRequest(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("session_id") val sessionId: String? = null,
    val kind: String,
    val reason: String? = null,
    val tier: String? = null,
    val note: String? = null,
)
