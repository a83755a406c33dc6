/*
 * News image id with an optional MIME type.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NewsImage(
    val id: String,
    val mime: String? = null,
)
