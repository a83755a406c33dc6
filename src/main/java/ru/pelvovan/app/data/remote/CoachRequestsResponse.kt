/*
 * Coach requests list: the items plus their status counts, empty or zero when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachRequestsResponse(
    val items: List<CoachRequestItem> = emptyList(),
    val counts: CoachRequestCounts = CoachRequestCounts(),
)
