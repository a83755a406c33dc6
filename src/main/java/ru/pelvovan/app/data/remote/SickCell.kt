package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ячейка ведомости (ключи как на сервере). */
@Serializable
data class SickCell(
    val period: String = "",
    val receipt: Boolean = false,
    val editable: Boolean = false,
    val own: Double? = null,
    val amount: Double? = null,
    val inner: Double = 0.0,
    @SerialName("inner_months") val innerMonths: List<String> = emptyList(),
    val paid: Double = 0.0,
    val settled: Boolean = false,
    val fixed: Boolean = false,
    val reason: String? = null,
    @SerialName("reason_title") val reasonTitle: String? = null,
    val comment: String? = null,
    @SerialName("rolled_into") val rolledInto: String? = null,
    /** Человекочитаемая расшифровка состава суммы текущей ячейки. */
    val breakdown: String? = null,
    /** Структурированный список строк расшифровки. */
    @SerialName("breakdown_parts") val breakdownParts: List<ReceiptBreakdownPart> = emptyList(),
    @SerialName("balance_applied") val balanceApplied: Double = 0.0,
    @SerialName("rule_amount") val ruleAmount: Double = 0.0,
    @SerialName("credit_in") val creditIn: Double = 0.0,
)
