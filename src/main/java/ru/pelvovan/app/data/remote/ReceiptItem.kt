/*
 * One receipt with its period, amount and attachments.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; amount stays a nullable string, both attachment ids may be null, and
 * disputed defaults to false.
 */
@Serializable
data class ReceiptItem(
    val id: String,
    val period: String = "",
    val amount: String? = null,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("qr_attachment_id") val qrAttachmentId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("paid_at") val paidAt: String? = null,
    val disputed: Boolean = false,
)
