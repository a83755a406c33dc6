/*
 * One paper: a required kind, an optional attachment id and creation time, and a title defaulting
 * to empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaperItem(
    val kind: String,
    @SerialName("attachment_id") val attachmentId: String? = null,
    val title: String = "",
    @SerialName("created_at") val createdAt: String? = null,
)
