/*
 * Counts of sick items waiting for a decision, each zero when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SickQueue(
    val certificates: Int = 0,
    val lessons: Int = 0,
    @SerialName("recalc_only") val recalcOnly: Int = 0,
)
