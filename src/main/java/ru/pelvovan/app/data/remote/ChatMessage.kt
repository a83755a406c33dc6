package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String = "",
    val body: String = "",
    @SerialName("from_staff") val fromStaff: Boolean = false,
    val author: String? = null,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("acked_at") val ackedAt: String? = null,
)
