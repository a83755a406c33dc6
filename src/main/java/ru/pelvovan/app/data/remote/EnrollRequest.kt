/*
 * Enroll body with a required athlete id and an optional ignoreAge flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrollRequest(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("ignore_age") val ignoreAge: Boolean? = null,
)
