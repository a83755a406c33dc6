/*
 * A count, an amount and an optional first value, each defaulting when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyBefore(
    val count: Int = 0,
    val amount: Double = 0.0,
    val first: String? = null,
)
