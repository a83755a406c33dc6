/*
 * Body that names the athlete by a required athlete_id for a coach chat.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatToCoachRequest(
    @SerialName("athlete_id") val athleteId: String,
)
