/*
 * One paid cell: an amount, an optional payment method and a paid-at time.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyCell(
    val amount: Double = 0.0,
    val method: String? = null,
    @SerialName("paid_at") val paidAt: String? = null,
)
