/*
 * The new group's id and how many sessions were created.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewGroupResponse(
    val id: String,
    @SerialName("sessions_created") val sessionsCreated: Int = 0,
)
