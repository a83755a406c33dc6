/*
 * Send body in which kind, athlete_id and text must be passed, with athlete_id allowed to be null;
 * session_id and booking_id default to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatSendRequest(
    val kind: String,
    @SerialName("athlete_id") val athleteId: String?,
    val text: String,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("booking_id") val bookingId: String? = null,
)
