/*
 * One month's income and expense, both as text defaulting to "0".
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FinanceMonth(
    val month: String = "",
    val income: String = "0",
    val expense: String = "0",
)
