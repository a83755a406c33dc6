/*
 * Expense category with id, kind and name, and a numeric amount defaulting to 0.0.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCategory(
    val id: String = "",
    val kind: String = "",
    val name: String = "",
    val amount: Double = 0.0,
)
