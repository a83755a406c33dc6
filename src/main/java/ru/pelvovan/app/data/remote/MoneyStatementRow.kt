package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One statement line.
 */
@Serializable
data class MoneyStatementRow(
    val state: String = "unmatched",
    val date: String? = null,
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    val text: String = "",
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("athlete_middle_name") val athleteMiddleName: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
    val split: List<MoneyStatementPart> = emptyList(),
    @SerialName("event_title") val eventTitle: String? = null,
    val note: String? = null
)
