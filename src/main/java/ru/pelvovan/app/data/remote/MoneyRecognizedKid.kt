/*
 * One child within a recognized payment: a name and an amount, with an optional middle name,
 * account number, source and parent name. It also carries the month lines, which default to an
 * empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyRecognizedKid(
    val name: String = "",
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
    val amount: Double = 0.0,
    val from: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
    val months: List<MoneyRecognizedMonth> = emptyList(),
)
