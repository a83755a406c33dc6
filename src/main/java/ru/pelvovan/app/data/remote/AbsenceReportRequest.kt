/*
 * Request body that reports an athlete's absence, with a required athlete_id and an optional note.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbsenceReportRequest(
    @SerialName("athlete_id") val athleteId: String,
    val note: String? = null,
)
