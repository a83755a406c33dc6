package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CardSubscription(
    val id: String = "",
    val period: String = "",
    val paid: Boolean = false,
    val amount: Double = 0.0,
)
