/*
 * Message in a peer chat: id, body, a mine flag, the creation time and an optional read time, all
 * with defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatPeerMessage(
    val id: String = "",
    val body: String = "",
    val mine: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("read_at") val readAt: String? = null,
)
