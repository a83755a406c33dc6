/*
 * Statement result: counts for applied, pending, unknown and already, plus the rows.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyStatement(
    val applied: Int = 0,
    val pending: Int = 0,
    val unknown: Int = 0,
    val already: Int = 0,
    val items: List<MoneyStatementRow> = emptyList(),
)
