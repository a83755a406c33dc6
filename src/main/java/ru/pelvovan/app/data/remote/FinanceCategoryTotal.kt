package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FinanceCategoryTotal(
    val category: String = "",
    val amount: Double = 0.0,
)
