package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FinanceMonth(
    val month: String = "",
    val income: Double = 0.0,
    val expenses: Double = 0.0,
    val profit: Double = 0.0,
)
