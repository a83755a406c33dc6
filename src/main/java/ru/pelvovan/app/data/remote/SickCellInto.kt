/*
 * Carries one period's amounts before and after, decoded from JSON by kotlinx.serialization.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys fall back to these defaults instead of failing decoding.
 */
@Serializable
data class SickCellInto(
    val period: String = "",
    @SerialName("amount_before") val amountBefore: Double = 0.0,
    @SerialName("amount_after") val amountAfter: Double = 0.0,
)
