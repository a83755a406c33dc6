/*
 * Serializable per-period record; period is required, a missing owed decodes as 0.0 and a missing
 * rolled as false.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DisputeDebtMonth(
    val period: String,
    val owed: Double = 0.0,
    val rolled: Boolean = false,
)
