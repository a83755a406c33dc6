/*
 * Peer chat row keyed by coach_id, with a name, an unread count, and optional text and time of the
 * last message.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatPeerRow(
    @SerialName("coach_id") val coachId: String = "",
    val name: String = "",
    val unread: Int = 0,
    @SerialName("last_text") val lastText: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
)
