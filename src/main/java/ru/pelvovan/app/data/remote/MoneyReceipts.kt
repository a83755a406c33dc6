/*
 * Receipts list with an optional period string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyReceipts(
    val items: List<MoneyReceipt> = emptyList(),
    val period: String? = null,
)
