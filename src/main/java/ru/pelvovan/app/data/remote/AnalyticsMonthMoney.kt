/*
 * Billed and paid sums for one month, as doubles that default to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsMonthMoney(
    val month: String = "",
    val billed: Double = 0.0,
    val paid: Double = 0.0,
)
