package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportWriteRequest(
    val text: String,
    @SerialName("client_id") val clientId: String? = null,
    @SerialName("attachment_ids") val attachmentIds: List<String>? = null,
)
