/*
 * Body for a new media post. The group, session and athlete ids are all optional targets,
 * alongside an optional caption and attachment ids that default to an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaCreateRequest(
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    val caption: String? = null,
    @SerialName("attachment_ids") val attachmentIds: List<String> = emptyList(),
)
