package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RecalcManual(
    val month: String = "",
    val amount: Double = 0.0,
    val reason: String? = null,
)
