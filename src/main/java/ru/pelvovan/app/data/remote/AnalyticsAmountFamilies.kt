/*
 * Serializable amount, decoded through MoneyNumber, paired with a family count; both default to
 * zero when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsAmountFamilies(
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    val families: Int = 0,
)
