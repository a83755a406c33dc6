/*
 * Body of a substitution request, given by one session or by a date range, with optional coach and
 * note. Every field is nullable.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubstitutionRequest(
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("from_date") val fromDate: String? = null,
    @SerialName("to_date") val toDate: String? = null,
    @SerialName("coach_id") val coachId: String? = null,
    val note: String? = null,
)
