/*
 * Per-coach money summary: income, payroll and paid-out sums are carried as text defaulting to
 * "0", and rating stays null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachMoney(
    @SerialName("coach_id") val coachId: String = "",
    @SerialName("coach_name") val coachName: String = "",
    val sessions: Int = 0,
    val attendances: Int = 0,
    val income: String = "0",
    val payroll: String = "0",
    @SerialName("paid_out") val paidOut: String = "0",
    val rating: Double? = null,
    @SerialName("negative_reviews") val negativeReviews: Int = 0,
)
