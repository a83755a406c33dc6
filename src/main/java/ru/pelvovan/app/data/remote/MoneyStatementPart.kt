package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyStatementPart(
    @SerialName("athlete_name") val athleteName: String? = null,
    val month: String? = null,
    val amount: Double = 0.0,
)
