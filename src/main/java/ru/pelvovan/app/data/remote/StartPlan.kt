/*
 * Describes one start plan decoded from JSON by kotlinx.serialization.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only start is required; absent keys fall back to these defaults.
 */
@Serializable
data class StartPlan(
    val start: String,
    @SerialName("start_label") val startLabel: String? = null,
    val started: Boolean = false,
    val price: Double? = null,
    val months: List<StartPlanMonth> = emptyList(),
)
