package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateReceipt(
    val id: String? = null,
    val amount: Double = 0.0,
)
