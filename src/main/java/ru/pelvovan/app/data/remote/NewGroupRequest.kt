/*
 * New group body, in which only name is required. horizonWeeks defaults to 12, slots and levels
 * default to empty lists, and discipline, coach and capacity are optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewGroupRequest(
    val name: String,
    val discipline: String? = null,
    val levels: List<Int> = emptyList(),
    @SerialName("coach_id") val coachId: String? = null,
    val capacity: Int? = null,
    @SerialName("horizon_weeks") val horizonWeeks: Int = 12,
    val slots: List<SlotRequest> = emptyList(),
)
