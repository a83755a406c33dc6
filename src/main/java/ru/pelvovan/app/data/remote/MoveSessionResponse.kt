/*
 * Session move result: whether the lane changed, the new and previous lane numbers when present,
 * and how many people were notified.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoveSessionResponse(
    val ok: Boolean = true,
    @SerialName("lane_changed") val laneChanged: Boolean = false,
    val lane: Int? = null,
    @SerialName("lane_from") val laneFrom: Int? = null,
    val notified: Int = 0,
)
