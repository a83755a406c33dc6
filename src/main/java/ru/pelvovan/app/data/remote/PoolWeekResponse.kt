/*
 * Models a deserialized pool week response: its date range, lane count, and lists of days, items,
 * moved-away entries and closures.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only from and to must be present; absent keys take their defaults, such as four lanes and empty
 * lists, and the snake_case keys map to camelCase properties.
 */
@Serializable
data class PoolWeekResponse(
    val from: String,
    val to: String,
    val today: String? = null,
    @SerialName("horizon_to")
    val horizonTo: String? = null,
    val lanes: Int = 4,
    val days: List<PoolWeekDay> = emptyList(),
    val items: List<PoolWeekItem> = emptyList(),
    @SerialName("moved_away")
    val movedAway: List<PoolWeekMovedAway> = emptyList(),
    val closures: List<PoolWeekClosure> = emptyList(),
)
