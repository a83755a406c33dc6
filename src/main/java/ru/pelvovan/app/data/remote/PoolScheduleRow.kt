/*
 * Days set with from and to times as strings; the Set drops duplicate days.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolScheduleRow(
    val days: Set<Int> = emptySet(),
    val from: String = "",
    val to: String = "",
)
