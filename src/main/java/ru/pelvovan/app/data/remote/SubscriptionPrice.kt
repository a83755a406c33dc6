package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionPrice(
    val amount: Double,
    val months: Int = 1,
    @SerialName("valid_from") val validFrom: String? = null,
)
