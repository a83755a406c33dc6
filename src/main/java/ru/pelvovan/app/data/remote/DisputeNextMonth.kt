/*
 * A next-month line in a dispute: period is required, own is nullable, and paid is zero by
 * default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DisputeNextMonth(
    val period: String,
    val own: Double? = null,
    val paid: Double = 0.0,
    val receipt: Boolean = false,
)
