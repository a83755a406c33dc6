/*
 * Hall candidate for one nomination: athlete id and name are required, group and reason are
 * optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HallCandidate(
    val nomination: String,
    @SerialName("athlete_id") val athleteId: String,
    val name: String,
    @SerialName("group_name") val groupName: String? = null,
    val reason: String? = null,
)
