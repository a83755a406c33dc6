/*
 * Serializable result pairing an ok flag, true by default, with an amount decoded through
 * MoneyNumber and defaulting to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyAmountSet(
    val ok: Boolean = true,
    @Serializable(with = MoneyNumber::class)
    val amount: Double = 0.0,
)
