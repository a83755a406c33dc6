/*
 * Counts of open requests and of today's requests, each defaulting to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsRequests(
    val open: Int = 0,
    val today: Int = 0,
)
