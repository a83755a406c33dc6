/*
 * One athlete row of the money matrix, in which only athleteId is required. Each map is keyed by a
 * string and defaults to empty, so a lookup for a key that is not present returns null and callers
 * must handle that. The paid and settledVia maps hold cells, and the other maps hold amounts,
 * coverage, debt or guesses.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyRow(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("athlete_middle_name") val athleteMiddleName: String? = null,
    @SerialName("athlete_last_name") val athleteLastName: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
    @SerialName("group_name") val groupName: String? = null,
    val price: Double = 0.0,
    val expected: MoneyExpected? = null,
    val billed: Map<String, Double> = emptyMap(),
    val paid: Map<String, MoneyCell> = emptyMap(),
    val covered: Map<String, MoneyCovered> = emptyMap(),
    val debt: Map<String, MoneyDebtMonth> = emptyMap(),
    val pending: Map<String, MoneyGuess> = emptyMap(),
    @SerialName("host_short") val hostShort: Map<String, Double> = emptyMap(),
    @SerialName("settled_via") val settledVia: Map<String, MoneyCell> = emptyMap(),
)
