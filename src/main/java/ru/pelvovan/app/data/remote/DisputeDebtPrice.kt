/*
 * Serializable per-period record; period is required, and missing price or paid fields decode as
 * 0.0.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DisputeDebtPrice(
    val period: String,
    val price: Double = 0.0,
    val paid: Double = 0.0,
)
