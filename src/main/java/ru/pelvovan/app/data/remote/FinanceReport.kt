package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FinanceReport(
    val monthly: List<FinanceMonth> = emptyList(),
    @SerialName("by_category") val byCategory: List<FinanceCategoryTotal> = emptyList(),
)
