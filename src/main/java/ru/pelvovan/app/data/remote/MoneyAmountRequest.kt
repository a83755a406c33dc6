/*
 * Whole-number amount with an optional reason; amount is required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyAmountRequest(
    val amount: Int,
    val reason: String? = null,
)
