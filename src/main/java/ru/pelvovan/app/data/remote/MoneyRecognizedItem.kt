package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyRecognizedItem(
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("athlete_name") val athleteName: String = "",
    val amount: Double = 0.0,
    @SerialName("paid_on") val paidOn: String? = null,
    val month: String? = null,
    val details: String = "",
)
