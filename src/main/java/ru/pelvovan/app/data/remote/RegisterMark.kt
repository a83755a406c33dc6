/*
 * One mark tying an athlete to a session.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * athlete_id, session_id and status are required; excused and warned default to false, and the two
 * restore dates are optional strings.
 */
@Serializable
data class RegisterMark(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("session_id") val sessionId: String,
    val status: String,
    val excused: Boolean = false,
    val warned: Boolean = false,
    @SerialName("restored_on") val restoredOn: String? = null,
    @SerialName("restore_booked_on") val restoreBookedOn: String? = null,
)
