/*
 * Result of a recalculation: amount as a string, affected months, lesson count and an optional
 * target month.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecalcDone(
    val amount: String? = null,
    val months: List<String> = emptyList(),
    val lessons: Int = 0,
    @SerialName("target_month") val targetMonth: String? = null,
)
