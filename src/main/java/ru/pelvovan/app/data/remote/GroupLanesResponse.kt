/*
 * Lane change reply: the resulting lane count and LaneMove, LaneShift and LaneShared lists, each
 * empty when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupLanesResponse(
    val lanes: Int = 0,
    @SerialName("lanes_moved") val lanesMoved: List<LaneMove> = emptyList(),
    val shifted: List<LaneShift> = emptyList(),
    @SerialName("lanes_shared") val lanesShared: List<LaneShared> = emptyList(),
)
