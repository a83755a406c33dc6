/*
 * Creation result: the post id, the recipient count and an optional visible-until time.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaCreated(
    val ok: Boolean = true,
    val id: String? = null,
    val recipients: Int = 0,
    @SerialName("visible_until") val visibleUntil: String? = null,
)
