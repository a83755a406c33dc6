/*
 * One occupied block in the lane view.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * lane is nullable while span defaults to 1 and mine to false; start and end times are kept as
 * strings.
 */
@Serializable
data class PoolLanesItem(
    val kind: String = "",
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String = "",
    val lane: Int? = null,
    val title: String? = null,
    val span: Int = 1,
    val mine: Boolean = false,
    @SerialName("coach_mark") val coachMark: String? = null,
    @SerialName("group_name") val groupName: String? = null,
)
