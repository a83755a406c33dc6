/*
 * Overpayment decision. kind is sent as action and targetPeriod as month, so these Kotlin names
 * differ from the JSON keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyOverpayDecision(
    @SerialName("athlete_id") val athleteId: String,
    val period: String,
    @SerialName("action") val kind: String,
    val amount: Double,
    @SerialName("month") val targetPeriod: String? = null,
)
