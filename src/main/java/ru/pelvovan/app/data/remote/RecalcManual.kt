/*
 * Outcome of a manual recalculation for one month.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * amount and rule_amount are Doubles defaulting to 0.0; failed is nullable text, and receipts
 * lists per-cell results.
 */
@Serializable
data class RecalcManual(
    val month: String = "",
    val amount: Double = 0.0,
    val reason: String? = null,
    val failed: String? = null,
    val changed: Int = 0,
    val receipts: List<SickCellResult> = emptyList(),
    val lessons: Int = 0,
    @SerialName("rule_amount") val ruleAmount: Double = 0.0,
)
