/*
 * Receipt state for a start-date month: amount, own, debt, paid, lock and how it was paid. Its id
 * may be null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartDateReceipt(
    val id: String? = null,
    val amount: Double = 0.0,
    val own: Double = 0.0,
    val debt: Double = 0.0,
    val locked: Boolean = false,
    @SerialName("paid_via") val paidVia: String? = null,
    val paid: Double = 0.0,
)
