/*
 * Lane count request with an optional list of LaneShareAnswer entries.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupLanesRequest(
    val lanes: Int,
    val share: List<LaneShareAnswer>? = null,
)
