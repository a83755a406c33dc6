/*
 * One scheduled closure with its period, reason and effect on sessions.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; reason_text and period_text are optional text beside the raw reason and
 * dates, sessions_canceled defaults to 0, and canceled_at stays null unless the server sends it.
 */
@Serializable
data class PoolClosure(
    val id: String,
    @SerialName("starts_at") val startsAt: String = "",
    @SerialName("ends_at") val endsAt: String = "",
    val reason: String = "",
    @SerialName("reason_text") val reasonText: String? = null,
    @SerialName("period_text") val periodText: String? = null,
    val notify: Boolean = false,
    @SerialName("sessions_canceled") val sessionsCanceled: Int = 0,
    @SerialName("canceled_at") val canceledAt: String? = null,
    @SerialName("created_by_name") val createdByName: String? = null,
)
