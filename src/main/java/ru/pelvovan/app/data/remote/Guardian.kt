/*
 * A guardian linked to an athlete: user id, name, optional phone and creation time; string ids
 * default to empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Guardian(
    val id: String = "",
    val name: String = "",
    val phone: String? = null,
    @SerialName("athlete_id") val athleteId: String = "",
    @SerialName("user_id") val userId: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
