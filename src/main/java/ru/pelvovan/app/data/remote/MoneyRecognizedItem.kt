/*
 * One recognized payment line. Time, amount, booked sum, status and hint default to zero or empty.
 * Purpose, basis words, statement day, file, payment date and operation number may be null. kids
 * holds the per-child parts of the payment.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyRecognizedItem(
    val time: String = "",
    val amount: Double = 0.0,
    val booked: Double = 0.0,
    val status: String = "",
    val hint: String = "",
    val purpose: String? = null,
    @SerialName("basis_words") val basisWords: String? = null,
    @SerialName("via_words") val viaWords: String = "",
    @SerialName("statement_day") val statementDay: String? = null,
    val file: String? = null,
    val kids: List<MoneyRecognizedKid> = emptyList(),
    @SerialName("paid_on") val paidOn: String? = null,
    @SerialName("operation_no") val operationNo: String? = null,
)
