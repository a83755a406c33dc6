/*
 * Media reference with an optional url.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolMediaItem(
    val id: String,
    val mime: String = "",
    val url: String? = null,
) {
    /**
     * True only when mime begins with video/, case-sensitively; an empty mime gives false.
     */
    fun isVideo(): Boolean = mime.startsWith("video/")
}
