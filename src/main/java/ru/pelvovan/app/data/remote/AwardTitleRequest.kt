/*
 * Request that gives an athlete a title; all four fields are required, and athlete_id maps to
 * athleteId.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AwardTitleRequest(
    @SerialName("athlete_id") val athleteId: String,
    val code: String,
    val title: String,
    val season: String,
)
