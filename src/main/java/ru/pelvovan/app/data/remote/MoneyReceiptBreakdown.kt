/*
 * Receipt lines with their total, empty or zero when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyReceiptBreakdown(
    val lines: List<ReceiptBreakdownPart> = emptyList(),
    val total: Double = 0.0,
)
