/*
 * Debt total and the number of families owing, each zero when absent from the JSON.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsDebt(
    val amount: Double = 0.0,
    val families: Int = 0,
)
