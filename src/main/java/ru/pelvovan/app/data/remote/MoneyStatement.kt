package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyStatement(
    val rows: List<MoneyStatementRow> = emptyList(),
    val matched: Int = 0,
    val unmatched: Int = 0,
    val total: Double = 0.0,
)
