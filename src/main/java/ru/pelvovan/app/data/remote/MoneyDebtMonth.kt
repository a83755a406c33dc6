/*
 * One period's billed, paid, owed and outside amounts, each decoded through the MoneyNumber
 * serializer.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as an empty period or 0.0.
 */
@Serializable
data class MoneyDebtMonth(
    val period: String = "",
    @Serializable(with = MoneyNumber::class) val billed: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val paid: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val owed: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val outside: Double = 0.0,
)
