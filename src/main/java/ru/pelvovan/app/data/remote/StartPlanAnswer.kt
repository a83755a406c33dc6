/*
 * Wraps a start range, training days and an optional StartPlan decoded from one JSON answer.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object still decodes.
 */
@Serializable
data class StartPlanAnswer(
    val range: StartRange = StartRange(),
    @SerialName("training_days") val trainingDays: Map<String, List<String>> = emptyMap(),
    val plan: StartPlan? = null,
)
