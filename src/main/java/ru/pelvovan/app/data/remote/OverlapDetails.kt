package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** `details` ответа 409 `month_already_paid`. */
@Serializable
data class OverlapDetails(
    val reason: String = "",
    val month: String = "",
    val subscriptions: Int = 0,
    val paid: Double = 0.0,
    val billed: Double = 0.0,
    val adding: Double = 0.0,
    val over: Double = 0.0,
)
