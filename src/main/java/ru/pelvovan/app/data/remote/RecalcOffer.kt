/*
 * Holds one recalculation offer decoded with kotlinx.serialization, mapping snake_case JSON keys
 * to properties and keeping the amount as text alongside a numeric view of it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Предложение перерасчёта. */
@Serializable
data class RecalcOffer(
    val id: String,
    val lessons: Int,
    val amount: String = "0",
    val status: String,
    @SerialName("certificate_id") val certificateId: String? = null,
    @SerialName("absent_from") val absentFrom: String? = null,
    @SerialName("absent_to") val absentTo: String? = null,
    val months: List<SickMonthPart>? = null,
    @SerialName("target_month") val targetMonth: String? = null,
    val price: Double? = null,
    @SerialName("confirmed_by") val confirmedBy: String? = null,
) {
    /**
     * Parses amount on every read; text that is not a number, such as "12,5", yields 0.0 instead
     * of throwing.
     */
    val amountValue: Double get() = amount.toDoubleOrNull() ?: 0.0
}
