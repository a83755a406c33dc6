/*
 * Publish result: ok defaults to true, with an optional published-at time.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewsPublished(
    val ok: Boolean = true,
    @SerialName("published_at") val publishedAt: String? = null,
)
