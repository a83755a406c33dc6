package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocumentsResponse(
    val data: Map<String, String> = emptyMap(),
    @SerialName("updated_at") val updatedAt: String = "",
    val saved: Boolean = false,
)
