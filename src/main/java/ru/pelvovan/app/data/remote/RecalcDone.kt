package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RecalcDone(
    val amount: Double = 0.0,
    val months: List<String> = emptyList(),
)
