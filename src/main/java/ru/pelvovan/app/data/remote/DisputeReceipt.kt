package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Квитанция, которую оспаривает семья: долги, месяцы сезона и следующий месяц. */
@Serializable
data class DisputeReceipt(
    val amount: Double? = null,
    @SerialName("debt_prices") val debtPrices: List<DisputeDebtPrice> = emptyList(),
    @SerialName("debt_months") val debtMonths: List<DisputeDebtMonth> = emptyList(),
    @SerialName("season_months") val seasonMonths: List<DisputeSeasonMonth> = emptyList(),
    val next: DisputeNextMonth? = null,
)
