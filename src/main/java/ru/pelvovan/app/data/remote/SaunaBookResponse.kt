package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaunaBookResponse(
    val ok: Boolean = true,
    val id: String? = null,
    @SerialName("series_id") val seriesId: String? = null,
)
