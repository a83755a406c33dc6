/*
 * One source label with its amount and count, empty or zero by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsSource(
    val source: String = "",
    val amount: Double = 0.0,
    val count: Int = 0,
)
