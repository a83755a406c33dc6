/*
 * Marks one athlete with a status string; lateMinutes is optional and null by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarkRequest(
    @SerialName("athlete_id") val athleteId: String,
    val status: String,
    @SerialName("late_minutes") val lateMinutes: Int? = null,
)
