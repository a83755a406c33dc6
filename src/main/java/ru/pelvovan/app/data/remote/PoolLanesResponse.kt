/*
 * One day's lane view: lane count, occupied items, closures and coach marks.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * lanes defaults to 0 and horizon_to to null; the lists default to empty.
 */
@Serializable
data class PoolLanesResponse(
    val day: String = "",
    val lanes: Int = 0,
    val items: List<PoolLanesItem> = emptyList(),
    val closures: List<LanesClosure> = emptyList(),
    @SerialName("horizon_to") val horizonTo: String? = null,
    val marks: List<LanesCoachMark> = emptyList(),
)
