/*
 * Usage figures with a ready flag; every field defaults to false or zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsUsage(
    val ready: Boolean = false,
    val days: Int = 0,
    val users: Int = 0,
    val sessions: Int = 0,
)
