/*
 * One short hour and its sharing options; `when` needs backticks as a Kotlin keyword.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LanesShortHour(
    val `when`: String = "",
    val options: List<LaneShareAnswer> = emptyList(),
)
