/*
 * Reply listing ExpenseItem entries, empty when the key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ExpensesResponse(
    val items: List<ExpenseItem> = emptyList(),
)
