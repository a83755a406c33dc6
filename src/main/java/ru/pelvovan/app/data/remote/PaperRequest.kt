/*
 * Body pairing a paper kind with a required attachment id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaperRequest(
    val kind: String,
    @SerialName("attachment_id") val attachmentId: String,
)
