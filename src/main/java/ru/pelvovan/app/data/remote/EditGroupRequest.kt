/*
 * Group edit body; title, coach, capacity and groupDays are all nullable, and groupDays is a list
 * of integers.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EditGroupRequest(
    val title: String? = null,
    @SerialName("coach_id") val coachId: String? = null,
    val capacity: Int? = null,
    @SerialName("group_days") val groupDays: List<Int>? = null,
)
