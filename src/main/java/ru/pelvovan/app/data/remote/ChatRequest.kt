/*
 * Outgoing chat message with required text, plus optional attachment_id and topic, both null by
 * default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    val text: String,
    @SerialName("attachment_id") val attachmentId: String? = null,
    val topic: String? = null,
)
