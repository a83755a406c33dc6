/*
 * A group with its coach, seat counts, lanes, birth years and weekly GroupSlot list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Counts default to 0 and active to true; birthYears and fits stay null when absent, which keeps
 * them distinct from an empty list or false.
 */
@Serializable
data class Group(
    val id: String,
    val name: String = "",
    @SerialName("coach_id") val coachId: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    val discipline: String? = null,
    val capacity: Int = 0,
    val enrolled: Int = 0,
    val free: Int = 0,
    val lanes: Int = 0,
    @SerialName("birth_years") val birthYears: List<Int>? = null,
    @SerialName("schedule_line") val scheduleLine: String? = null,
    val slots: List<GroupSlot> = emptyList(),
    val active: Boolean = true,
    val fits: Boolean? = null,
)
