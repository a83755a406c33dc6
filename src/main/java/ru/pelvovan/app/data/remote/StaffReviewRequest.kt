/*
 * Serializable body for a staff review, with a required status and optional extras; validTo and
 * amountsSeen are written under the keys valid_to and amounts_seen.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except status defaults to null, so a caller may pass only status.
 */
@Serializable data class StaffReviewRequest(
    val status: String, val note: String? = null,
    @SerialName("valid_to") val validTo: String? = null,
    val resolution: String? = null,
    val confirm: Boolean? = null,
    val amounts: Map<String, Double>? = null,
    @SerialName("amounts_seen") val amountsSeen: Map<String, Double>? = null,
)
