/*
 * Bundles the schedule, groups and coaches in one reply.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two *_failed booleans travel next to the lists and default to false, so an empty list can be
 * read together with its flag.
 */
@Serializable
data class PoolBoard(
    val schedule: PoolScheduleResponse = PoolScheduleResponse(),
    val groups: List<Group> = emptyList(),
    val coaches: List<StaffMember> = emptyList(),
    @SerialName("groups_failed") val groupsFailed: Boolean = false,
    @SerialName("coaches_failed") val coachesFailed: Boolean = false,
)
