/*
 * One event signup: athlete id and name, plus nullable paidAt and qrAttachmentId strings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventSignup(
    @SerialName("athlete_id") val athleteId: String = "",
    val name: String = "",
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("qr_attachment_id") val qrAttachmentId: String? = null,
)
