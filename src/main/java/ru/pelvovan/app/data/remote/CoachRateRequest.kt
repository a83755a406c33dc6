/*
 * Two optional numeric rates, per session and per attendee, each defaulting to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachRateRequest(
    @SerialName("rate_per_session") val ratePerSession: Double? = null,
    @SerialName("rate_per_attendee") val ratePerAttendee: Double? = null,
)
