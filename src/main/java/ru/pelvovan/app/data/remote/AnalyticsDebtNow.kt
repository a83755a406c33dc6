/*
 * Same shape as AnalyticsDebt: an amount and a family count, each defaulting to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsDebtNow(
    val amount: Double = 0.0,
    val families: Int = 0,
)
