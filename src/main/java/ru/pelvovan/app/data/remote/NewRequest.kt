/*
 * A request for an athlete: kind and athleteId are required, while group, comment and payload are
 * optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewRequest(
    val kind: String,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("athlete_id") val athleteId: String,
    val comment: String? = null,
    val payload: RequestPayload? = null,
)
