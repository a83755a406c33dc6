/*
 * Question to support with either one attachment id or a list of ids; both attachment fields are
 * optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportAskRequest(
    val question: String,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("attachment_ids") val attachmentIds: List<String>? = null,
)
