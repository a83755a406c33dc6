package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyOverpayDecision(
    @SerialName("athlete_id") val athleteId: String,
    val period: String,
    val action: String,
    val amount: Double,
    val month: String? = null,
)
