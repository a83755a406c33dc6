package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Денежная аналитика за месяц. Денежные суммы сериализуются через [MoneyNumber].
 */
@Serializable
data class AnalyticsMoney(
    val month: String = "",
    @Serializable(with = MoneyNumber::class) val billed: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val paid: Double = 0.0,
    @SerialName("closed_percent") val closedPercent: Int? = null,
    val expelled: AnalyticsMoneyExpelled? = null,
    @Serializable(with = MoneyNumber::class) val debt: Double = 0.0,
    @SerialName("debt_month") @Serializable(with = MoneyNumber::class) val debtMonth: Double? = null,
    @SerialName("debt_now") val debtNow: AnalyticsDebtNow? = null,
    val receipts: Int = 0,
    val families: Int = 0,
    @SerialName("families_paid") val familiesPaid: Int = 0,
    @SerialName("avg_family") @Serializable(with = MoneyNumber::class) val avgFamily: Double = 0.0,
    val credit: AnalyticsAmountFamilies = AnalyticsAmountFamilies(),
    @SerialName("by_hand") val byHand: AnalyticsByHand = AnalyticsByHand(),
    val monthly: List<AnalyticsMonthMoney> = emptyList(),
    val sources: List<AnalyticsSource> = emptyList(),
)
