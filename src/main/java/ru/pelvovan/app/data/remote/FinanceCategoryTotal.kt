/*
 * One total per category: kind, name, and an amount as text defaulting to "0".
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FinanceCategoryTotal(
    val kind: String = "",
    val name: String = "",
    val amount: String = "0",
)
