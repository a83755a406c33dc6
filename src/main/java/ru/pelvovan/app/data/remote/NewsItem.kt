/*
 * One news item, in which only id is required. The text fields default to empty and published to
 * false. updatedAt and publishedAt may be null, so items without them still decode.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewsItem(
    val id: String,
    val title: String = "",
    val body: String = "",
    val images: List<NewsImage> = emptyList(),
    val published: Boolean = false,
    @SerialName("author_name") val authorName: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("published_at") val publishedAt: String? = null,
)
