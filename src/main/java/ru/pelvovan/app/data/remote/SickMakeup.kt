/*
 * Makeup-lesson counters for sick leave. Each count defaults to zero, and the soonest and until
 * dates stay null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SickMakeup(
    val free: Int = 0,
    @SerialName("other_free") val otherFree: Int = 0,
    @SerialName("free_soonest") val freeSoonest: String? = null,
    @SerialName("free_until") val freeUntil: String? = null,
    val issued: Int = 0,
    val booked: Int = 0,
    val burned: Int = 0,
    @SerialName("to_recalc") val toRecalc: Int = 0,
    val declined: Int = 0,
    val withdrawn: Int = 0,
    @SerialName("worked_off") val workedOff: Int = 0,
)
