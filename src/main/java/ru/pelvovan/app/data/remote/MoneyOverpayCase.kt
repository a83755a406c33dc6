/*
 * Holds one overpayment case from remote data: six money amounts, each read and written through
 * the MoneyNumber serializer, plus a month-by-month debt list and a ready flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits any key still decodes, leaving that field
 * at 0.0, an empty list or false.
 */
@Serializable
data class MoneyOverpayCase(
    @Serializable(with = MoneyNumber::class) val billed: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val paid: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val over: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val decided: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val left: Double = 0.0,
    @SerialName("debt_in") @Serializable(with = MoneyNumber::class) val debtIn: Double = 0.0,
    // Помесячная расшифровка долгов/переплат.
    @SerialName("debt_months") val debtMonths: List<MoneyDebtMonth> = emptyList(),
    val ready: Boolean = false,
)
