/*
 * Support reply text with optional attachment ids, sent as attachment_ids.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportReplyRequest(
    val message: String,
    @SerialName("attachment_ids") val attachmentIds: List<String>? = null,
)
