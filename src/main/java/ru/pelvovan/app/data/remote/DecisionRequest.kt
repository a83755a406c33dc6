/*
 * Body of a decision with optional message, note, amount and parent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable; split_debts, split_months and split_next are distinct keys from debts,
 * months and next, though they share the PeriodAmount type.
 */
@Serializable
data class DecisionRequest(
    val message: String? = null,
    val note: String? = null,
    val amount: Int? = null,
    val parent: String? = null,
    @SerialName("split_debts") val splitDebts: List<PeriodAmount>? = null,
    @SerialName("split_months") val splitMonths: List<PeriodAmount>? = null,
    @SerialName("split_next") val splitNext: PeriodAmount? = null,
    val debts: List<PeriodAmount>? = null,
    val months: List<PeriodAmount>? = null,
    val next: PeriodAmount? = null,
)
