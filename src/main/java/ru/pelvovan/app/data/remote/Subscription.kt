/*
 * One subscription month: its period, a paid flag and an optional amount.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val period: String? = null,
    val paid: Boolean = false,
    val amount: Double? = null,
)
