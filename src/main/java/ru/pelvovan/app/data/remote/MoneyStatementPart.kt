/*
 * One athlete's share of a statement payment. The name defaults to empty, the middle name and
 * account number may be null, and the amount defaults to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyStatementPart(
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("athlete_middle_name") val athleteMiddleName: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
    val amount: Double = 0.0,
)
