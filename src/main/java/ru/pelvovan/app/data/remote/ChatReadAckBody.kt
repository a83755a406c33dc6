/*
 * Read acknowledgement: kind and last_seen are required. athlete_id is nullable but has no
 * default, so callers must always pass it.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatReadAckBody(
    val kind: String,
    @SerialName("athlete_id") val athleteId: String?,
    @SerialName("last_seen") val lastSeen: String,
)
