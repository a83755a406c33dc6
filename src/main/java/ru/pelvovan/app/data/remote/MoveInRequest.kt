/*
 * Moves an athlete into a group; the source group id is optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoveInRequest(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("from_group_id") val fromGroupId: String? = null,
)
