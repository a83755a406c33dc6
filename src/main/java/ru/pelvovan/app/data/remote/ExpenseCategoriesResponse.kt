/*
 * Reply listing ExpenseCategory entries; the list is empty when the key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCategoriesResponse(
    val items: List<ExpenseCategory> = emptyList(),
)
