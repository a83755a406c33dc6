package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LtvRow(
    val name: String = "",
    val months: Int = 0,
    val amount: Double = 0.0,
)
