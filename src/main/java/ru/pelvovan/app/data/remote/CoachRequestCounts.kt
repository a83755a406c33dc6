package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Counts of the coach's requests by status. */
@Serializable
data class CoachRequestCounts(
    val pending: Int = 0,
    val returned: Int = 0,
)
