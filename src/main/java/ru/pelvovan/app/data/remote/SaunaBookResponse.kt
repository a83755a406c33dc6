/*
 * Decoded reply to a sauna booking call; every field has a default, so absent JSON keys still
 * decode.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaunaBookResponse(
    val id: String? = null,
    @SerialName("series_id") val seriesId: String? = null,
    val created: Int = 0,
    val skipped: List<String> = emptyList(),
    @SerialName("series_text") val seriesText: String? = null,
)
