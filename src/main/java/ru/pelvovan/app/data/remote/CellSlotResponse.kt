/*
 * Reply after changing a schedule cell: how many sessions were created, whether the lane changed,
 * an optional lane number, and how many people were notified.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CellSlotResponse(
    @SerialName("sessions_created") val sessionsCreated: Int = 0,
    @SerialName("lane_changed") val laneChanged: Boolean = false,
    val lane: Int? = null,
    val notified: Int = 0,
)
