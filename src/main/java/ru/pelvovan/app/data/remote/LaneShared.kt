/*
 * Shared lane entry: a when string with lane numbers and group names.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LaneShared(
    val `when`: String,
    val lanes: List<Int> = emptyList(),
    val groups: List<String> = emptyList(),
)
