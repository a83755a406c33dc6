/*
 * One direction entry with text, media and an optional link.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; active defaults to true and sort to 0, and media holds full PoolMediaItem
 * objects.
 */
@Serializable
data class PoolDirection(
    val id: String,
    val title: String = "",
    val description: String = "",
    val active: Boolean = true,
    val media: List<PoolMediaItem> = emptyList(),
    @SerialName("link_title") val linkTitle: String? = null,
    @SerialName("link_url") val linkUrl: String? = null,
    val sort: Int = 0,
)
