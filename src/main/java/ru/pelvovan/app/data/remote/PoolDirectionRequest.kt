/*
 * Body for saving a direction.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only title is required; media goes out as media_ids strings rather than the PoolMediaItem list
 * that PoolDirection carries.
 */
@Serializable
data class PoolDirectionRequest(
    val title: String,
    val description: String = "",
    @SerialName("media_ids") val mediaIds: List<String> = emptyList(),
    val active: Boolean = true,
    @SerialName("link_title") val linkTitle: String? = null,
    @SerialName("link_url") val linkUrl: String? = null,
)
