/*
 * One athlete's lifetime value row. The money fields arrive as text defaulting to "0", so they
 * must be parsed before any arithmetic. Contact name and last visit may be null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LtvRow(
    @SerialName("athlete_id") val athleteId: String = "",
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("total_paid") val totalPaid: String = "0",
    val payments: Int = 0,
    @SerialName("avg_per_month") val avgPerMonth: String = "0",
    @SerialName("last_visit") val lastVisit: String? = null,
)
