/*
 * One visit booking of an athlete: session, date, time, group, status and name. booking_id is
 * required, and start time and group may be null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Visit(
    @SerialName("booking_id") val bookingId: String,
    @SerialName("session_id") val sessionId: String = "",
    val date: String = "",
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    val status: String = "",
    @SerialName("athlete_name") val athleteName: String = "",
)
