/*
 * Media posts list, empty when the items key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MediaList(
    val items: List<MediaPost> = emptyList(),
)
