/*
 * Payment result: an optional id and a total defaulting to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyPaid(
    val id: String? = null,
    val total: Double = 0.0,
)
