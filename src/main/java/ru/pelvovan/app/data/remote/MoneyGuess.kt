/*
 * A payment with a suggested athlete, in which only id is required. The athlete, account, group
 * and plan fields are nullable, so a guess with no match still decodes from id, amount and details
 * alone.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyGuess(
    val id: String,
    val amount: Double = 0.0,
    @SerialName("paid_on") val paidOn: String? = null,
    val details: String = "",
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("athlete_middle_name") val athleteMiddleName: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
    @SerialName("group_name") val groupName: String? = null,
    val plan: MoneyGuessPlan? = null,
)
